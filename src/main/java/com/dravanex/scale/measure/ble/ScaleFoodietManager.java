/*
 * Holds at most one GATT connection to a connectable kitchen scale, turns its notification frames
 * into reading broadcasts and builds command frames for settings. The connection proceeds in
 * order: startConnect opens the link, onConnectionStateChange starts service discovery,
 * onServicesDiscovered enables notifications, and onDescriptorWrite reports connected. After that,
 * onCharacteristicChanged passes frames to onFrame, which hands readings to a
 * BroadcastFoodietDecoderImpl that calls back into getFoodScaleData. All GATT callbacks are posted
 * to the main thread, and mGatt is the shared state each of them compares its gatt against.
 */
package com.dravanex.scale.measure.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.decoder.FoodMeasureCallback;
import com.dravanex.scale.decoder.broadcast.BroadcastFoodietDecoderImpl;
import com.dravanex.scale.measure.broadcast.ScaleFoodBroadcastServiceManager;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.utils.ScaleBleUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * GATT manager of the connectable kitchen scale (category 101); frames in
 * BroadcastFoodietDecoderImpl. Sends the connection state (2 connecting, 1 connected, 0
 * disconnected), each reading as BROADCAST_GET_FOOD_SCALE_DATA and a finished tare as
 * BROADCAST_FOODIET_BLE_PEEL.
 */
@SuppressLint("MissingPermission")
public class ScaleFoodietManager implements FoodMeasureCallback {
    private static final String TAG = "ScaleFoodietManager";
    public static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
    public static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Created on the first getInstance call with the application context, so the manager never
     * holds an Activity.
     */
    private static ScaleFoodietManager instance;
    private final Context mContext;
    /**
     * GATT callbacks arrive on a binder thread; posting their work here runs it on the main thread
     * in arrival order.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private BluetoothGatt mGatt;
    private BleScale mBleScale;
    private ScanResult mScanResult;
    /**
     * Manufacturer data saved from the scan, kept for the firmware and module version bytes (5 and
     * 6) that GATT reading frames do not carry.
     */
    private byte[] mScaleData;
    /**
     * Rebuilt on every startConnect call that gets past its checks.
     */
    private BroadcastFoodietDecoderImpl mDecoder;

    private ScaleFoodietManager(Context context) {
        mContext = context;
    }

    public static synchronized ScaleFoodietManager getInstance(Context context) {
        if (instance == null) {
            instance = new ScaleFoodietManager(context.getApplicationContext());
        }
        return instance;
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, final int newState) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A callback from a gatt that stopConnect has already replaced or closed is
                    // ignored, so a late disconnect cannot clear a newer connection.
                    if (gatt != mGatt) {
                        return;
                    }
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        gatt.discoverServices();
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        // Closing the gatt and clearing mGatt lets startConnect, which refuses to
                        // run while mGatt is set, connect again.
                        gatt.close();
                        mGatt = null;
                        sendConnectionState(0);
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    BluetoothGattService service = gatt.getService(SERVICE_UUID);
                    BluetoothGattCharacteristic notify = service == null ? null : service.getCharacteristic(NOTIFY_UUID);
                    // A missing service or characteristic, a failed notification setup, or a gatt
                    // that is not mGatt all lead to stopConnect, which acts on the current mGatt.
                    if (gatt != mGatt || notify == null || !gatt.setCharacteristicNotification(notify, true)) {
                        Log.w(TAG, "no scale service");
                        stopConnect();
                        return;
                    }
                    // setCharacteristicNotification only enables delivery on the phone; the scale
                    // sends notifications only after its 2902 descriptor is written with
                    // ENABLE_NOTIFICATION_VALUE.
                    BluetoothGattDescriptor descriptor = notify.getDescriptor(CCCD_UUID);
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(descriptor);
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Connected (1) is sent once the descriptor write completes, whatever its
                    // status.
                    if (gatt == mGatt) {
                        sendConnectionState(1);
                    }
                }
            });
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The value is read on the callback thread before posting, since the characteristic's
            // value can change with the next notification.
            final byte[] value = characteristic.getValue();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt == mGatt) {
                        onFrame(value);
                    }
                }
            });
        }
    };

    /**
     * Connects to the scale of the scan result. Ignored while a connection exists.
     */
    public void startConnect(BleScale bleScale, ScanResult scanResult) {
        // Only one connection at a time: a call made while mGatt is set, even during connecting,
        // does nothing.
        if (mGatt != null) {
            return;
        }
        BluetoothAdapter adapter = BleUtils.getBluetoothAdapter(mContext);
        // Returns without sending any state when Bluetooth is absent or off.
        if (adapter == null || !adapter.isEnabled()) {
            return;
        }
        mBleScale = bleScale;
        mScanResult = scanResult;
        mScaleData = ScaleBleUtils.getScaleData(scanResult);
        mDecoder = new BroadcastFoodietDecoderImpl(mContext, bleScale, new BleUser(), this);
        // The device is looked up by bleScale's address, not by the scan result's address.
        BluetoothDevice device = adapter.getRemoteDevice(bleScale.getMac());
        // Connecting (2) is sent before connectGatt, so receivers see it before any callback can
        // report 1 or 0.
        sendConnectionState(2);
        // autoConnect is false, which makes a direct connection attempt; TRANSPORT_LE forces Low
        // Energy on dual-mode devices.
        mGatt = device.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    public void stopConnect() {
        BluetoothGatt gatt = mGatt;
        if (gatt == null) {
            return;
        }
        // mGatt is cleared before disconnect, so the disconnect callback fails its gatt == mGatt
        // check and state 0 is sent only once, from here.
        mGatt = null;
        gatt.disconnect();
        gatt.close();
        sendConnectionState(0);
    }

    /** Writes the unit of ScaleConfigManager's configuration. */
    public void setUnit() {
        // The configured unit code is sent as one byte (1 g, 2 ml, 3 oz, 4 lb:oz, 5 milk ml).
        write(0x01, ScaleConfigManager.getInstance().getScaleConfig().getScaleUnit());
    }

    public void setPeel(boolean peel) {
        // setPeel(false) sends nothing; only a tare request writes command 0x02, which has no
        // payload.
        if (peel) {
            write(0x02);
        }
    }

    /** standby: 1 = 120 s, 2 = 210 s, 3 = 300 s. */
    public void setStandby(int standby) {
        write(0x03, standby);
    }

    public void turnOff() {
        write(0x04);
    }

    /** Idle power-off time in seconds. */
    public void setScaleOvertime(double seconds) {
        // Fractional seconds are truncated and the value is split big-endian, so 300 s gives the
        // bytes 0x01, 0x2C; values above 65535 lose their high bits.
        int s = (int) seconds;
        write(0x05, (s >> 8) & 0xFF, s & 0xFF);
    }

    public void switchMicroMeasureMode(boolean on) {
        write(0x06, on ? 1 : 0);
    }

    private void write(int cmd, int... payload) {
        BluetoothGatt gatt = mGatt;
        // Commands sent while not connected, or before services are discovered, are logged and
        // dropped rather than queued.
        BluetoothGattService service = gatt == null ? null : gatt.getService(SERVICE_UUID);
        BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(WRITE_UUID);
        if (characteristic == null) {
            Log.w(TAG, "not connected, command " + cmd + " dropped");
            return;
        }
        // A frame is header, command, length, payload and checksum, so it is four bytes longer
        // than the payload. For unit 1 it is AC 01 05 01 B3, where B3 = (0xAC+0x01+0x05+0x01) &
        // 0xFF.
        byte[] frame = new byte[payload.length + 4];
        frame[0] = (byte) 0xAC;
        frame[1] = (byte) cmd;
        frame[2] = (byte) frame.length;
        for (int i = 0; i < payload.length; i++) {
            // Each payload value is cast to a byte, so only its low 8 bits are kept.
            frame[3 + i] = (byte) payload[i];
        }
        frame[frame.length - 1] = (byte) ScaleBleUtils.checksum(frame, 0, frame.length - 1);
        characteristic.setValue(frame);
        gatt.writeCharacteristic(characteristic);
    }

    private void onFrame(byte[] frame) {
        // A frame is accepted only if it has at least the header, command, length and checksum
        // bytes, its length byte equals its actual length, and its last byte is the low 8 bits of
        // the sum of all earlier bytes.
        if (frame == null || frame.length < 4 || (frame[0] & 0xFF) != 0xAC || (frame[2] & 0xFF) != frame.length
                || ScaleBleUtils.checksum(frame, 0, frame.length - 1) != (frame[frame.length - 1] & 0xFF)) {
            Log.w(TAG, "bad frame dropped");
            return;
        }
        int cmd = frame[1] & 0xFF;
        // A reading frame must be exactly 14 bytes: three header bytes, the 10-byte reading block
        // at offset 3 and the checksum. Other 0x80 lengths are ignored.
        if (cmd == 0x80 && frame.length == 14) {
            // Versions come from the advertising data saved at connect time and are reported as 0
            // when it is missing.
            int scaleVersion = mScaleData == null ? 0 : mScaleData[5] & 0xFF;
            int bleVersion = mScaleData == null ? 0 : mScaleData[6] & 0xFF;
            mDecoder.decodeReading(frame, 3, scaleVersion, bleVersion, mScanResult);
        } else if (cmd == 0x81) {
            // No byte of the tare-done frame is read; only the broadcast is sent.
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("com.dravanex.scale.constant.BROADCAST_FOODIET_BLE_PEEL"));
        }
    }

    private void sendConnectionState(int state) {
        Intent intent = new Intent("com.dravanex.ble.BROADCAST_CONNECTION_STATE");
        intent.putExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", state);
        // The address is null when no scale has been set yet.
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mBleScale == null ? null : mBleScale.getMac());
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @Override
    public void getFoodScaleData(boolean isWeightPeel, boolean isWeightNegative, boolean isWeightOverload, double weight, int scaleVersion, boolean isSteady, ScanResult result, double weightRatio, boolean isStandby, boolean isSupportAppSwitchUnit, boolean isSupportAppPeel, ArrayList<Integer> supportUnitList,
                                 double scaleOvertime, int curUnitRatio, boolean isSupportSetScaleOvertime, boolean isSupportMicroMeasureMode, int bleVersion) {
        // mBleScale must be set; startConnect sets it before creating the decoder that calls this
        // method.
        Intent intent = ScaleFoodBroadcastServiceManager.foodScaleDataIntent(mBleScale.getMac(), isWeightPeel, isWeightNegative, isWeightOverload, weight, scaleVersion, isSteady, result, weightRatio, isStandby,
                isSupportAppSwitchUnit, isSupportAppPeel, supportUnitList, scaleOvertime, curUnitRatio, isSupportSetScaleOvertime, isSupportMicroMeasureMode, bleVersion);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * The decoder's decodeReading calls only getFoodScaleData, so this and the following callbacks
     * have nothing to do on the GATT path.
     */
    @Override
    public void onError(String mac, int errorCode) {
    }

    @Override
    public void onGetData(ScaleMeasuredBean bean) {
    }

    @Override
    public void onGetRealTimeWeight(double weight, double ratio) {
    }

    @Override
    public void onGetStoreData(List<ScaleMeasuredBean> dataList) {
    }

    @Override
    public void onMeasureStateChange(int status) {
    }

    @Override
    public void onScanScale(ScanResult result) {
    }
}
