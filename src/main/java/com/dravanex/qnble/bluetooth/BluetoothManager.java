/*
 * Singleton that drives one BLE link at a time. It scans and batches results to scan listeners,
 * connects to one MAC and discovers its services. It then looks up characteristics in the cached
 * service list to switch notifications, read or write them. Every GATT callback is posted to the
 * main-looper handler before it touches bluetoothGatt, currentMac, bleConnectStatus or the service
 * map. A connect goes from connecting to connected only after service discovery succeeds. Failures
 * report system_error or timeout_error, and a lost link reports disconnecting. Listeners are kept
 * per caller key in three maps, and every dispatch iterates a copy, so a listener may add or
 * remove itself during a callback.
 */
package com.dravanex.qnble.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dravanex.qnble.bean.DeviceBean;
import com.dravanex.qnble.scanner.ScanCallback;
import com.dravanex.qnble.scanner.ScanManager;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.scanner.ScanStateListener;
import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.qnble.utils.QNLogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 通用蓝牙管理（单例）：搜索设备、连接一个设备、GATT 服务与特征值的通知 / 读 / 写。
 * 监听以调用方给的 key 保存，所有回调都在主线程。
 */
@SuppressLint("MissingPermission")
public class BluetoothManager {
    private static final String TAG = "BluetoothManager";

    public static final String STATE_CONNECTING = "connecting";
    public static final String STATE_CONNECTED = "connected";
    public static final String STATE_DISCONNECTING = "disconnecting";
    public static final String STATE_DISCONNECTED = "disconnected";
    public static final String STATE_SYSTEM_ERROR = "system_error";
    public static final String STATE_TIMEOUT_ERROR = "timeout_error";

    /**
     * Descriptor that notifyCharacteristic writes to switch notification or indication on the
     * device side.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Created on the first getInstance call and kept afterwards; later calls ignore their context
     * argument.
     */
    private static BluetoothManager instance;

    public interface OnDeviceScanListener {
        /**
         * 上报间隔内扫描到的设备，key 为 MAC
         */
        void onScan(HashMap<String, ScanResult> hashMap);
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * LinkedHashMap keeps registration order, so listeners are called in the order their keys were
     * first set.
     */
    private final Map<Integer, BluetoothStatusListener> statusListeners = new LinkedHashMap<>();
    private final Map<Integer, OnDeviceScanListener> scanListeners = new LinkedHashMap<>();
    private final Map<Integer, BluetoothDataListener> dataListeners = new LinkedHashMap<>();

    private ScanManager scanManager;
    /**
     * Holds every device seen since the singleton was created, keyed by MAC, with the latest bean
     * per MAC; this class never removes entries.
     */
    private final HashMap<String, DeviceBean> deviceMap = new HashMap<>();
    /**
     * Results waiting for the next report, keyed by MAC so repeats within one interval collapse to
     * the latest.
     */
    private final HashMap<String, ScanResult> pendingResults = new HashMap<>();
    private long reportInterval;
    /**
     * True while reportTask is posted, so a burst of results posts it only once per interval.
     */
    private boolean reportScheduled;

    /**
     * Services of the connected device by MAC. Filled only after discovery succeeds and removed by
     * closeGatt.
     */
    private final HashMap<String, List<BluetoothGattService>> bluetoothGattServiceMap = new HashMap<>();
    private BluetoothGatt bluetoothGatt;
    private String currentMac = "";
    private String deviceName = "";
    /**
     * Last status passed to setConnectStatus, except that onLinkLost stores disconnected without
     * reporting it; empty before any connect.
     */
    private String bleConnectStatus = "";

    private final Runnable reportTask = new Runnable() {
        @Override
        public void run() {
            // Cleared before reporting so results arriving after this run schedule the next
            // report.
            reportScheduled = false;
            reportDevices();
        }
    };

    private final Runnable scanTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // The scan timeout goes through the normal stop, which also flushes pending results.
            stopBluetoothDevicesDiscovery();
        }
    };

    private final Runnable connectTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // Acts only if still connecting. Once discovery answers or the link fails, the task
            // has been removed or the status has moved on.
            if (STATE_CONNECTING.equals(bleConnectStatus)) {
                // currentMac is copied first because closeGatt clears it before the status is
                // reported.
                String mac = currentMac;
                QNLogUtils.logAndWrite(TAG, "connect timeout " + mac);
                closeGatt();
                setConnectStatus(mac, STATE_TIMEOUT_ERROR);
            }
        }
    };

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                // Intermediate turning-on and turning-off states, and a missing extra (ERROR), are
                // ignored; only the final on and off states are handled.
                if (state != BluetoothAdapter.STATE_ON && state != BluetoothAdapter.STATE_OFF) {
                    return;
                }
                if (state == BluetoothAdapter.STATE_OFF) {
                    stopBluetoothDevicesDiscovery();
                    if (bluetoothGatt != null) {
                        // With the adapter off, a live gatt is handled as a lost link at once;
                        // GATT_SUCCESS here only goes into the log line.
                        onLinkLost(BluetoothGatt.GATT_SUCCESS);
                    }
                }
                // Both the on and off cases report the adapter state together with the current
                // location switch.
                boolean open = BleUtils.isLocationOpen(context);
                for (BluetoothStatusListener listener : new ArrayList<>(statusListeners.values())) {
                    listener.bluetoothAuthority(state == BluetoothAdapter.STATE_ON, open);
                }
            } else if (LocationManager.MODE_CHANGED_ACTION.equals(action)) {
                boolean open = BleUtils.isLocationOpen(context);
                for (BluetoothStatusListener listener : new ArrayList<>(statusListeners.values())) {
                    listener.locationSwitchStatus(open);
                }
            }
        }
    };

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScan(ScanResult scanResult) {
            String mac = scanResult.getMac();
            DeviceBean bean = new DeviceBean();
            bean.setName(scanResult.getTruthLocalName());
            bean.setDeviceId(mac);
            bean.setRssi(scanResult.getRssi());
            // deviceMap keeps a fresh bean per MAC for the name lookup at connect time, while
            // pendingResults holds what the next report sends.
            deviceMap.put(mac, bean);
            pendingResults.put(mac, scanResult);
            // With interval 0, every result is reported at once. With, say, 1000 ms, the first
            // result posts reportTask, and every result in the next second joins the same batch
            // with one entry per MAC.
            if (reportInterval <= 0) {
                reportDevices();
            } else if (!reportScheduled) {
                reportScheduled = true;
                handler.postDelayed(reportTask, reportInterval);
            }
        }
    };

    /**
     * 系统在 binder 线程回调，统一转到主线程处理；已不是当前连接的 gatt 的回调忽略
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Ignores events from a gatt that closeGatt has already dropped or that a
                    // newer connectBluetooth has replaced.
                    if (gatt != bluetoothGatt) {
                        return;
                    }
                    QNLogUtils.logAndWrite(TAG, "onConnectionStateChange status=" + status + " newState=" + newState);
                    // Connected with success starts service discovery, and the status stays
                    // connecting until discovery answers. A discovery that cannot start is a
                    // system_error. Other combinations, such as connected with a failure status,
                    // change nothing here and leave the outcome to the connect timeout if one was
                    // posted.
                    if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                        if (!gatt.discoverServices()) {
                            String mac = currentMac;
                            closeGatt();
                            setConnectStatus(mac, STATE_SYSTEM_ERROR);
                        }
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        onLinkLost(status);
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt != bluetoothGatt) {
                        return;
                    }
                    // The timeout is cancelled as soon as discovery answers, whether it succeeded
                    // or not.
                    handler.removeCallbacks(connectTimeoutTask);
                    String mac = currentMac;
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        closeGatt();
                        setConnectStatus(mac, STATE_SYSTEM_ERROR);
                        return;
                    }
                    // A copy of the service list is cached under the MAC; findCharacteristic
                    // searches only this copy.
                    bluetoothGattServiceMap.put(mac, new ArrayList<>(gatt.getServices()));
                    setConnectStatus(mac, STATE_CONNECTED);
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            // The bytes are copied on the callback thread, before posting, so the runnable reports
            // this event's value even if the characteristic's value changes in the meantime.
            final byte[] value = copy(characteristic.getValue());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dispatchData(characteristic, value);
                }
            });
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            final byte[] value = copy(characteristic.getValue());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Failed reads are dropped silently: no bluetoothData and no
                    // onCharacteristicRead.
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        return;
                    }
                    dispatchData(characteristic, value);
                    for (BluetoothDataListener listener : new ArrayList<>(dataListeners.values())) {
                        listener.onCharacteristicRead(gatt, characteristic);
                    }
                }
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (BluetoothDataListener listener : new ArrayList<>(dataListeners.values())) {
                        listener.onCharacteristicWrite(gatt, characteristic);
                    }
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Reported for any status; this is the same listener path a descriptor-less
                    // characteristic takes in notifyCharacteristic.
                    notifyDescriptorWrite(descriptor.getCharacteristic());
                }
            });
        }
    };

    private BluetoothManager(Context context) {
        // Falls back to the given context when it has no application context.
        this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(LocationManager.MODE_CHANGED_ACTION);
        // Registered once in the singleton's constructor, so adapter and location changes reach
        // status listeners even with no scan or connection running.
        this.context.registerReceiver(stateReceiver, filter);
    }

    public static synchronized BluetoothManager getInstance(Context context) {
        if (instance == null) {
            instance = new BluetoothManager(context);
        }
        return instance;
    }

    public void setListener(int key, BluetoothStatusListener statusListener, OnDeviceScanListener scanListener, BluetoothDataListener dataListener) {
        // Each key holds one listener of each kind; calling again with the same key replaces all
        // three.
        statusListeners.put(key, statusListener);
        scanListeners.put(key, scanListener);
        dataListeners.put(key, dataListener);
    }

    public void removeListener(int key) {
        // Removes all three kinds for the key; an unknown key is ignored.
        statusListeners.remove(key);
        scanListeners.remove(key);
        dataListeners.remove(key);
    }

    // ---------------- 搜索 ----------------

    /**
     * @param interval 上报设备的间隔（毫秒），0 为发现即上报
     * @param timeout  搜索时长（毫秒），0 为一直搜索到 stopBluetoothDevicesDiscovery
     */
    public void startBluetoothDevicesDiscovery(long interval, long timeout) {
        // Restarting cancels the previous timeout and any pending report and drops unreported
        // results, so a new scan starts with an empty batch.
        handler.removeCallbacks(scanTimeoutTask);
        handler.removeCallbacks(reportTask);
        reportScheduled = false;
        reportInterval = interval;
        pendingResults.clear();
        if (scanManager == null) {
            // The scanner is created once, and its start and stop events reach status listeners as
            // onScan(true) and onScan(false).
            scanManager = ScanManager.create(context);
            scanManager.setStateListener(new ScanStateListener() {
                @Override
                public void onScanStart() {
                    notifyScanState(true);
                }

                @Override
                public void onScanStop() {
                    notifyScanState(false);
                }
            });
        }
        // When startScan returns false, this method posts no timeout and returns; only the log
        // records it.
        if (!scanManager.startScan(scanCallback, false)) {
            QNLogUtils.logAndWrite(TAG, "startBluetoothDevicesDiscovery: bluetooth is off");
            return;
        }
        // A timeout of 0 or less leaves the scan running until stopBluetoothDevicesDiscovery.
        if (timeout > 0) {
            handler.postDelayed(scanTimeoutTask, timeout);
        }
    }

    public void stopBluetoothDevicesDiscovery() {
        handler.removeCallbacks(scanTimeoutTask);
        handler.removeCallbacks(reportTask);
        reportScheduled = false;
        // Pending results are reported before the scanner stops, so results found during the last
        // interval are not dropped.
        reportDevices();
        if (scanManager != null) {
            scanManager.stopScan();
        }
    }

    public boolean getBleScannerState() {
        // False before the first scan, when no scanner exists yet.
        return scanManager != null && scanManager.isScanning();
    }

    public HashMap<String, DeviceBean> getDeviceMap() {
        // Returns the live map, not a copy.
        return deviceMap;
    }

    private void reportDevices() {
        if (pendingResults.isEmpty()) {
            return;
        }
        // The batch is copied and the pending map cleared before listeners run, so results added
        // from inside a listener start the next batch. Every listener gets the same map instance.
        HashMap<String, ScanResult> results = new HashMap<>(pendingResults);
        pendingResults.clear();
        for (OnDeviceScanListener listener : new ArrayList<>(scanListeners.values())) {
            listener.onScan(results);
        }
    }

    private void notifyScanState(boolean isScan) {
        for (BluetoothStatusListener listener : new ArrayList<>(statusListeners.values())) {
            listener.onScan(isScan);
        }
    }

    // ---------------- 连接 ----------------

    /**
     * @param timeout 连接超时（毫秒），0 为不限；超时报告 timeout_error
     */
    public void connectBluetooth(String macAddress, long timeout) {
        // Any previous link is closed and its service cache dropped, with no status report, before
        // the new target is set.
        handler.removeCallbacks(connectTimeoutTask);
        closeGatt();
        BluetoothAdapter adapter = BleUtils.getBluetoothAdapter(context);
        currentMac = macAddress;
        DeviceBean bean = deviceMap.get(macAddress);
        // The name comes from an earlier scan result for this MAC; a device not scanned since the
        // singleton was created gets an empty name.
        deviceName = bean == null || bean.getName() == null ? "" : bean.getName();
        // connecting is reported before the adapter check, so a missing adapter shows as
        // connecting followed at once by system_error.
        setConnectStatus(macAddress, STATE_CONNECTING);
        if (adapter == null) {
            setConnectStatus(macAddress, STATE_SYSTEM_ERROR);
            return;
        }
        BluetoothDevice device = adapter.getRemoteDevice(macAddress);
        // The timeout is posted before connectGatt so it also covers a link that never reports
        // back; 0 means no limit.
        if (timeout > 0) {
            handler.postDelayed(connectTimeoutTask, timeout);
        }
        BluetoothGatt gatt;
        // From API 23 the LE transport is requested explicitly. autoConnect is false in both
        // branches, so this is a direct connection attempt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            gatt = device.connectGatt(context, false, gattCallback);
        }
        bluetoothGatt = gatt;
        // A null gatt means the connect could not start: the timeout is removed, the target
        // cleared and system_error reported.
        if (gatt == null) {
            handler.removeCallbacks(connectTimeoutTask);
            currentMac = "";
            deviceName = "";
            setConnectStatus(macAddress, STATE_SYSTEM_ERROR);
        }
    }

    /**
     * 请求断开：立即报告 disconnecting，链路断开后关闭 gatt
     */
    public void disconnectBluetooth(String macAddress) {
        // Ignored unless a gatt exists and the MAC matches the current target, compared without
        // case.
        if (bluetoothGatt == null || !macAddress.equalsIgnoreCase(currentMac)) {
            return;
        }
        handler.removeCallbacks(connectTimeoutTask);
        setConnectStatus(currentMac, STATE_DISCONNECTING);
        // The gatt stays open here; onLinkLost closes it when the disconnected state arrives.
        bluetoothGatt.disconnect();
    }

    /**
     * 链路断开：连接中断开为 system_error，其余未报告过 disconnecting 的报告一次
     */
    private void onLinkLost(int status) {
        handler.removeCallbacks(connectTimeoutTask);
        String mac = currentMac;
        // The previous status is read before closeGatt so the report below can depend on it. mac
        // is copied because closeGatt clears currentMac.
        String lastStatus = bleConnectStatus;
        closeGatt();
        // For example: connecting and then link lost reports system_error, and connected and then
        // link lost reports disconnecting. If disconnectBluetooth already reported disconnecting,
        // nothing is reported again.
        if (STATE_CONNECTING.equals(lastStatus)) {
            setConnectStatus(mac, STATE_SYSTEM_ERROR);
        } else if (!STATE_DISCONNECTING.equals(lastStatus)) {
            setConnectStatus(mac, STATE_DISCONNECTING);
        }
        // disconnected is stored but not sent to listeners, so getBleConnectStatus reads it while
        // the last report listeners saw stays disconnecting or system_error.
        bleConnectStatus = STATE_DISCONNECTED;
        QNLogUtils.logAndWrite(TAG, "disconnected " + mac + " status=" + status);
    }

    private void closeGatt() {
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
        // The service cache entry for the current MAC is removed before currentMac is cleared. No
        // status is reported here; callers do that.
        bluetoothGattServiceMap.remove(currentMac);
        currentMac = "";
        deviceName = "";
    }

    private void setConnectStatus(String mac, String status) {
        // The status is stored before listeners run, so a listener calling getBleConnectStatus
        // sees the new value.
        bleConnectStatus = status;
        for (BluetoothStatusListener listener : new ArrayList<>(statusListeners.values())) {
            listener.bluetoothConnectStatus(mac, status);
        }
    }

    public String getBleConnectStatus() {
        return bleConnectStatus;
    }

    public String getCurrentMac() {
        return currentMac;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public ArrayList<String> getConnectedDevices() {
        ArrayList<String> devices = new ArrayList<>();
        // The list holds at most one entry, the current MAC, and only when fully connected.
        if (STATE_CONNECTED.equals(bleConnectStatus) && !TextUtils.isEmpty(currentMac)) {
            devices.add(currentMac);
        }
        return devices;
    }

    public HashMap<String, List<BluetoothGattService>> getBluetoothGattServiceMap() {
        return bluetoothGattServiceMap;
    }

    // ---------------- 特征值 ----------------

    /**
     * 开关特征值的通知（或指示），完成后回调 onDescriptorWrite
     */
    public boolean notifyCharacteristic(String macAddress, String serviceId, String characteristicId, boolean state) {
        BluetoothGattCharacteristic characteristic = findCharacteristic(macAddress, serviceId, characteristicId);
        // findCharacteristic returns non-null only while bluetoothGatt is set and connected. So
        // false here means an unknown characteristic, or a local switch the stack refused.
        if (characteristic == null || !bluetoothGatt.setCharacteristicNotification(characteristic, state)) {
            return false;
        }
        final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor == null) {
            // 没有配置描述符的特征值，本地开关即完成
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Posted rather than called directly, so listeners hear of it after this
                    // method has returned true, as with a real descriptor write.
                    notifyDescriptorWrite(characteristic);
                }
            });
            return true;
        }
        // Indication is chosen only when the characteristic has INDICATE but not NOTIFY; with
        // both, notification wins. Turning off always writes the disable value.
        boolean indicate = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0
                && (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
        descriptor.setValue(!state ? BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                : indicate ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // Returns whether the write was started; completion arrives later through
        // onDescriptorWrite.
        return bluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * 读特征值，值经 bluetoothData 回调，完成后回调 onCharacteristicRead
     */
    public boolean readCharacteristicValue(String macAddress, String serviceId, String characteristicId) {
        BluetoothGattCharacteristic characteristic = findCharacteristic(macAddress, serviceId, characteristicId);
        // Characteristics without the READ property are refused locally and never sent to the
        // device.
        if (characteristic == null || (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0) {
            return false;
        }
        return bluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * 写特征值
     *
     * @param value 十六进制字符串
     */
    public boolean writeCharacteristicValue(String macAddress, String serviceId, String characteristicId, String value) {
        BluetoothGattCharacteristic characteristic = findCharacteristic(macAddress, serviceId, characteristicId);
        // The hex string is parsed first; a null result from hexStrToBytes makes the call return
        // false.
        byte[] bytes = BleUtils.hexStrToBytes(value);
        if (characteristic == null || bytes == null) {
            return false;
        }
        int properties = characteristic.getProperties();
        // Write with response is preferred when both write properties exist; with neither, the
        // call returns false.
        if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        } else if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        } else {
            return false;
        }
        characteristic.setValue(bytes);
        return bluetoothGatt.writeCharacteristic(characteristic);
    }

    private BluetoothGattCharacteristic findCharacteristic(String macAddress, String serviceId, String characteristicId) {
        // Lookups need a connected status and a MAC matching the current target without regard to
        // case. IDs are compared as strings, also ignoring case, since UUID.toString gives
        // lower-case hex.
        if (bluetoothGatt == null || !STATE_CONNECTED.equals(bleConnectStatus) || !macAddress.equalsIgnoreCase(currentMac)) {
            return null;
        }
        List<BluetoothGattService> services = bluetoothGattServiceMap.get(currentMac);
        if (services == null) {
            return null;
        }
        // If several services share the UUID, each is searched in order and the first matching
        // characteristic wins.
        for (BluetoothGattService service : services) {
            if (!service.getUuid().toString().equalsIgnoreCase(serviceId)) {
                continue;
            }
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if (characteristic.getUuid().toString().equalsIgnoreCase(characteristicId)) {
                    return characteristic;
                }
            }
        }
        return null;
    }

    private void dispatchData(BluetoothGattCharacteristic characteristic, byte[] value) {
        // The MAC reported is the current target at dispatch time, not one carried with the event.
        String mac = currentMac;
        // A characteristic with no parent service reports an empty service id.
        String serviceId = characteristic.getService() == null ? "" : characteristic.getService().getUuid().toString();
        String hex = BleUtils.bytesToHexStr(value);
        for (BluetoothDataListener listener : new ArrayList<>(dataListeners.values())) {
            listener.bluetoothData(mac, serviceId, characteristic.getUuid().toString(), hex);
        }
    }

    private void notifyDescriptorWrite(BluetoothGattCharacteristic characteristic) {
        for (BluetoothDataListener listener : new ArrayList<>(dataListeners.values())) {
            listener.onDescriptorWrite(characteristic);
        }
    }

    private static byte[] copy(byte[] value) {
        // clone gives the posted runnable its own bytes; null becomes an empty array, so
        // bytesToHexStr always receives an array.
        return value == null ? new byte[0] : value.clone();
    }
}
