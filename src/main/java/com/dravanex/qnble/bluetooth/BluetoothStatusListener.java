package com.dravanex.qnble.bluetooth;

/**
 * 蓝牙开关、定位开关、连接状态与扫描状态的监听
 */
public interface BluetoothStatusListener {
    /**
     * @param state 蓝牙是否开启
     * @param open  定位开关是否打开
     */
    void bluetoothAuthority(boolean state, boolean open);

    /**
     * @param status connecting / connected / disconnecting / system_error / timeout_error
     */
    void bluetoothConnectStatus(String macAddress, String status);

    void locationSwitchStatus(boolean open);

    void onScan(boolean isScan);
}
