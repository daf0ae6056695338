/*
 * Data-side callbacks of BluetoothManager: characteristic values as hex, and completion of reads,
 * writes and notification switches.
 */
package com.dravanex.qnble.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * 特征值数据与读 / 写 / 使能通知完成的监听，均在主线程回调
 */
public interface BluetoothDataListener {
    /**
     * 特征值的数据（通知或读取所得），datas 为大写十六进制
     */
    void bluetoothData(String macAddress, String serviceId, String characteristicId, String datas);

    /**
     * Called only after a successful read, after bluetoothData has delivered the value.
     */
    void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

    /**
     * Called for every write result; the status is not passed on.
     */
    void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

    /**
     * 通知开关的描述符写入完成
     */
    void onDescriptorWrite(BluetoothGattCharacteristic characteristic);
}
