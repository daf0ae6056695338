/*
 * Bridges JavaScript calls to a BluetoothManager passed in from outside. Each @JSBridgeMethod
 * reads its arguments from a JBMap, checks Bluetooth readiness and connection state, forwards the
 * request to the manager, and answers through the success or fail callback, using an H5ErrorConst
 * code on failure. Events travel the other way through three listener objects, which the
 * constructor registers with the manager under this module's hashCode. They turn status changes,
 * scan results and characteristic data into JSON objects or maps and pass them to callbacks that
 * JavaScript stored earlier through the set...Listener methods. Read, write and notify requests
 * park their success callback in a field, and the matching GATT event answers and clears it.
 * onRelease unregisters the listeners from the manager.
 */
package com.dravanex.taste.jsbridge.module;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.yolanda.jsbridgelib.jsbridge.module.JBArray;
import com.yolanda.jsbridgelib.jsbridge.module.JBCallback;
import com.yolanda.jsbridgelib.jsbridge.module.JBMap;
import com.yolanda.jsbridgelib.jsbridge.module.JSBridgeMethod;
import com.yolanda.jsbridgelib.jsbridge.module.JsStaticModule;
import com.google.gson.JsonObject;
import com.dravanex.jsbridge.H5ErrorConst;
import com.dravanex.qnble.bean.DeviceBean;
import com.dravanex.qnble.bluetooth.BluetoothDataListener;
import com.dravanex.qnble.bluetooth.BluetoothManager;
import com.dravanex.qnble.bluetooth.BluetoothStatusListener;
import com.dravanex.qnble.bluetooth.Characteristic;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.taste.jsbridge.JsLogicUtils;
import com.dravanex.taste.jsbridge.listener.BluetoothModuleListener;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kotlin.Pair;

/**
 * Inherits mContext, responseOK and responseError from JsStaticModule, and every bridge method
 * below replies through those two helpers.
 */
public class BluetoothModule extends JsStaticModule {

    private static final String TAG = "BluetoothModule";
    /**
     * These five fields hold the long-lived JavaScript callbacks stored by the set...Listener
     * methods. Each stays in place until a later call replaces it, and events that arrive while a
     * field is null are dropped.
     */
    private JBCallback bluetoothAuthorityCallBack;
    private JBCallback bluetoothConnectCallBack;
    private JBCallback bluetoothDeviceCallBack;
    private JBCallback bluetoothScanStateCallBack;
    private JBCallback characterValueDataCallBack;
    /**
     * These three fields hold at most one pending reply each for write, read and notify. A field
     * is set only after the manager accepts the request, and bluetoothDataListener answers and
     * clears it. A second request made before the first completes overwrites the stored callback.
     */
    private JBCallback writeCallback;
    private JBCallback readCallback;
    private JBCallback notifyCallback;


    /**
     * This module registers its listeners on the manager and queries its connection status,
     * scanner flag, device map and discovered services.
     */
    private BluetoothManager bluetoothManager;
    /**
     * Key used to register the listeners with the manager in the constructor and to remove them
     * again in onDestroy.
     */
    private int hashCode;
    /**
     * Receives the doBleOperation requests that need the host to open Bluetooth or location
     * service, or to ask for location permission.
     */
    private BluetoothModuleListener bluetoothModuleListener;

    public BluetoothModule(BluetoothManager bluetoothManager, int hashCode, BluetoothModuleListener bluetoothModuleListener) {
        super();
        this.bluetoothManager = bluetoothManager;
        this.hashCode = hashCode;
        this.bluetoothModuleListener = bluetoothModuleListener;
        // Java runs field initializers right after super() and before the rest of this body, so
        // the three listener fields are already non-null when they are registered here.
        this.bluetoothManager.setListener(hashCode, bluetoothStatusListener, onDeviceScanListener, bluetoothDataListener);
    }

    /**
     * 蓝牙特征数据改变时回调
     */
    private BluetoothDataListener bluetoothDataListener = new BluetoothDataListener() {
        // Upper-cases the service and characteristic UUIDs so they match the form used in scan
        // results and in findBleDeviceCharacteristics.
        @Override
        public void bluetoothData(String macAddress, String serviceId, String characteristicId, String datas) {
            if (characterValueDataCallBack != null) {
                JsonObject object = new JsonObject();
                object.addProperty("deviceId", macAddress);
                object.addProperty("serviceId", serviceId.toUpperCase());
                object.addProperty("characteristicId", characteristicId.toUpperCase());
                object.addProperty("value", datas);
                // Each event becomes one object with deviceId, serviceId, characteristicId and
                // value, and the value string from the manager is forwarded unchanged.
                characterValueDataCallBack.apply(object);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Answers the pending read with a plain success carrying no data, then clears the
            // field so that each request gets at most one reply. A read event with nothing pending
            // is ignored.
            if (readCallback != null) {
                responseOK(readCallback);
                readCallback = null;
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Sends the same one-shot reply for writes, completing the request accepted in
            // writeBleCharacteristicValue.
            if (writeCallback != null) {
                responseOK(writeCallback);
                writeCallback = null;
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGattCharacteristic characteristic) {
            // A notify request is completed by the descriptor-write event rather than by a
            // characteristic event, so this handler is the one that answers notifyCallback.
            if (notifyCallback != null) {
                responseOK(notifyCallback);
                notifyCallback = null;
            }
        }
    };

    /**
     * 蓝牙的状态
     */
    private BluetoothStatusListener bluetoothStatusListener = new BluetoothStatusListener() {
        @Override
        public void bluetoothAuthority(boolean state, boolean open) {
            if (bluetoothAuthorityCallBack != null) {
                JsonObject object = new JsonObject();
                // Maps the Bluetooth flag to poweredOn or poweredOff, the same strings that
                // fetchBleGlobalState reports.
                object.addProperty("bleEnableState", state ? "poweredOn" : "poweredOff");
                object.addProperty("locationSwitchOpened", open);
                bluetoothAuthorityCallBack.apply(object);
            }
        }

        @Override
        public void bluetoothConnectStatus(String macAddress, String status) {
            Log.d("bluetoothConnectStatus", "连接状态为----" + status);
            if (bluetoothConnectCallBack != null) {
                JsonObject object = new JsonObject();
                object.addProperty("deviceId", macAddress);
                // Zero means no error, and the errorCode key is added only for the two failure
                // statuses.
                int errorCode = 0;
                // Renames the manager's status strings for JavaScript. disconnecting becomes
                // disconnect, and system_error and timeout_error both become connectFail with 1011
                // or 1012 respectively. Any other status, such as connected, passes through
                // unchanged.
                switch (status) {
                    case "disconnecting":
                        status = "disconnect";
                        break;
                    case "system_error":
                        status = "connectFail";
                        errorCode = H5ErrorConst.ERROR_BLUETOOTH_SYSTEM;
                        break;
                    case "timeout_error":
                        status = "connectFail";
                        errorCode = H5ErrorConst.ERROR_CONNECT_TIMEOUT;
                        break;
                }
                object.addProperty("state", status);
                if (errorCode != 0) {
                    object.addProperty("errorCode", errorCode);
                }
                // The callback receives deviceId, state and, for failures only, errorCode. For
                // example, timeout_error yields state connectFail with errorCode 1012.
                bluetoothConnectCallBack.apply(object);
            }
        }

        @Override
        public void locationSwitchStatus(boolean open) {
            // Shares the authority callback with bluetoothAuthority but sends only
            // locationSwitchOpened, so the receiver gets objects that have no bleEnableState.
            if (bluetoothAuthorityCallBack != null) {
                JsonObject object = new JsonObject();
                object.addProperty("locationSwitchOpened", open);
                bluetoothAuthorityCallBack.apply(object);
            }
        }

        @Override
        public void onScan(boolean isScan) {
            // Reports scan start and stop as isScan to the scan-state callback registered by
            // setBleScanStateChangeListener.
            if (bluetoothScanStateCallBack != null) {
                JsonObject object = new JsonObject();
                object.addProperty("isScan", isScan);
                bluetoothScanStateCallBack.apply(object);
            }
        }
    };

    private BluetoothManager.OnDeviceScanListener onDeviceScanListener = new BluetoothManager.OnDeviceScanListener() {
        @Override
        public void onScan(HashMap<String, ScanResult> hashMap) {
            // subscribeOn makes the map step, including the reply to JavaScript, run on an RxJava
            // io thread, and the empty subscribe() is what starts the chain. The Function returns
            // the original map only to satisfy its signature.
            Observable.just(hashMap)
                    .map(new Function<HashMap<String, ScanResult>, Object>() {
                        @Override
                        public HashMap<String, ScanResult> apply(HashMap<String, ScanResult> stringScanResultHashMap) {
                            // Builds one DeviceBean per entry of the map passed in, reading the
                            // MAC, local name and RSSI from each ScanResult.
                            ArrayList<DeviceBean> deviceBeans = new ArrayList<>();
                            for (String macAddress : stringScanResultHashMap.keySet()) {
                                ScanResult scanResult = stringScanResultHashMap.get(macAddress);
                                final DeviceBean bean = new DeviceBean();
                                bean.setName(scanResult.getTruthLocalName());
                                bean.setDeviceId(scanResult.getMac());
                                bean.setRssi(scanResult.getRssi());
                                SparseArray<byte[]> manufacture = scanResult.getScanRecord().getManufacturerSpecificData();
                                if (manufacture != null && manufacture.size() > 0) {
                                    // Uses only the first manufacturer entry. Its 16-bit company
                                    // id is written low byte first, in advertisement byte order,
                                    // ahead of the payload hex. For example, key 0x1234 gives high
                                    // 0x12 and low 0x34, so the data starts with 3412 and the
                                    // payload hex follows.
                                    int key = manufacture.keyAt(0);
                                    String value = BleUtils.bytesToHexStr(manufacture.valueAt(0));
                                    int high = key >> 8 & 0xFF;
                                    int low = key & 0xFF;
                                    value = String.format("%02X%02X", low, high) + value;
                                    bean.setAdvertisData(value);
                                }
                                List<ParcelUuid> parcelUUIDs = scanResult.getScanRecord().getServiceUuids();
                                if (parcelUUIDs != null && !parcelUUIDs.isEmpty()) {
                                    // Advertised service UUIDs are upper-cased so JavaScript can
                                    // compare them with the ids returned by
                                    // findBleDeviceCharacteristics.
                                    String[] advertisUUIDs = new String[parcelUUIDs.size()];
                                    for (int i = 0; i < parcelUUIDs.size(); i++) {
                                        //UUID转大写
                                        advertisUUIDs[i] = parcelUUIDs.get(i).getUuid().toString().toUpperCase();
                                    }
                                    bean.setAdvertisServiceUUIDs(advertisUUIDs);
                                } else {
                                    // Devices that advertise no services get an empty array rather
                                    // than null.
                                    bean.setAdvertisServiceUUIDs(new String[0]);
                                }

                                deviceBeans.add(bean);
                            }
                            // Wraps the list under the key devices, the same shape that
                            // getConnectedBleDevices returns.
                            HashMap<String, Object> map = new HashMap<>();
                            map.put("devices", deviceBeans);
                            // The reply is sent only when a device-found callback is registered,
                            // although the list is built either way. An exception while responding
                            // is reported to that same callback as 1102.
                            if (bluetoothDeviceCallBack != null) {
                                try {
                                    responseOK(bluetoothDeviceCallBack, map);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    responseError(bluetoothDeviceCallBack, H5ErrorConst.ERROR_ARGUMENT_ILLEGAL);
                                }
                            }
                            return stringScanResultHashMap;
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe();
        }
    };

    /**
     * 关闭蓝牙连接
     *
     * @param object          deviceid
     * @param successCallback
     * @param failCallback    1102 ：API 的参数不正确
     */
    @JSBridgeMethod
    public void closeBleConnection(JBMap object, JBCallback successCallback, JBCallback failCallback) {
        // An empty deviceId is refused with 1102, and so is any exception. Success is reported as
        // soon as the disconnect is requested, and the resulting state arrives later through the
        // connection-state callback.
        String macAddress;
        try {
            macAddress = object.getString("deviceId");
            if (TextUtils.isEmpty(macAddress)) {
                responseError(failCallback, H5ErrorConst.ERROR_ARGUMENT_ILLEGAL);
                return;
            }
            bluetoothManager.disconnectBluetooth(macAddress);
            responseOK(successCallback);
        } catch (Exception e) {
            responseError(failCallback, H5ErrorConst.ERROR_ARGUMENT_ILLEGAL);
        }
    }

    /**
     * 连接蓝牙
     */
    @JSBridgeMethod
    public void createBleConnection(JBMap options, JBCallback successCallback, JBCallback failCallback) {
        String macAddress;
        long timeout;
        try {
            macAddress = options.getString("deviceId");
            // The timeout is passed to connectBluetooth as given, without range checks.
            timeout = options.getLong("timeout");
            if (TextUtils.isEmpty(macAddress)) {
                responseError(failCallback, H5ErrorConst.ERROR_ARGUMENT_ILLEGAL);
                return;
            }
            // checkBleReady returns whether Bluetooth is usable and, when it is not, the error
            // code to report, which is passed straight to JavaScript.
            Pair<Boolean, Integer> pair = JsLogicUtils.INSTANCE.checkBleReady(mContext);
            boolean ready = pair.getFirst();
            if (!ready) {
                int errorCode = pair.getSecond();
                responseError(failCallback, errorCode);
                return;
            }
            // A deviceId that has no entry in this map is refused with 1008, so the device must
            // already be known to the manager before it can be connected.
            HashMap<String, DeviceBean> devices = bluetoothManager.getDeviceMap();
            //判断是否有正在连接或已连接的设备
            if (!bluetoothManager.getBleConnectStatus().isEmpty() && (bluetoothManager.getBleConnectStatus().equalsIgnoreCase("connecting") || bluetoothManager.getBleConnectStatus().equalsIgnoreCase("connected"))) {
                // The manager tracks one connection status, so any connecting or connected state
                // refuses a new request with 1006, whichever deviceId is given.
                responseError(failCallback, H5ErrorConst.ERROR_DISCONNECT_DEVICE);
            } else if (devices.get(macAddress) == null) {
                responseError(failCallback, H5ErrorConst.ERROR_START_SCAN);
            } else {
                // Success means only that connecting has started. The outcome arrives later
                // through bluetoothConnectStatus.
                bluetoothManager.connectBluetooth(macAddress, timeout);
                responseOK(successCallback);
            }
        } catch (Exception e) {
            Log.d("createBleConnection", "连接失败-----" + e.getLocalizedMessage());
            responseError(failCallback, H5ErrorConst.ERROR_ARGUMENT_ILLEGAL);
        }
    }

    /**
     * 操作状态
     */
    @JSBridgeMethod
    public void doBleOperation(JBMap map, JBCallback successCallback, JBCallback failCallback) {
        String type;
        try {
            // A null type makes the string switch throw, which ends in 1102. An unrecognized type
            // does nothing but still reports success.
            type = map.getString("type");
            switch (type) {
                case "ENABLE_BLUETOOTH":
                    bluetoothModuleListener.openBluetooth();
                    break;
                case "ENABLE_LOCATION_SERVICE":
                    bluetoothModuleListener.openLocationService();
                    break;
                case "REQUEST_LOCATION_PERMISSION":
                    bluetoothModuleListener.requestLocationPermission();
                    break;
            }
            // Success means only that the request reached the host listener, not that Bluetooth or
            // location is now on.
            responseOK(successCallback);
        } catch (Exception e) {
            responseError(failCallback, H5ErrorConst.ERROR_ARGUMENT_ILLEGAL);
        }
    }

    /**
     * 获取蓝牙的状态，location开关状态，地理位置服务开关状态，连接中设备，已连接设备
     */
    @JSBridgeMethod
    public void fetchBleGlobalState(JBMap options, JBCallback successCallback, JBCallback failCallback) {
        try {
            HashMap<String, Object> result = new HashMap<>();
            // Builds a snapshot in which the Bluetooth and location switches come from the system,
            // while the scanner flag and device lists come from the manager.
            result.put("locationSwitchOpened", BleUtils.isLocationOpen(mContext));
            result.put("bleEnableState", BleUtils.isEnable(mContext) ? "poweredOn" : "poweredOff");
            result.put("bleScannerState", bluetoothManager.getBleScannerState());

            // Holds at most the current MAC, and only while the connection status is connecting.
            ArrayList<String> connectingDevices = new ArrayList<>();
            String mac = bluetoothManager.getCurrentMac();
            if (bluetoothManager.getBleConnectStatus().equalsIgnoreCase("connecting")) {
                if (mac != null) {
                    connectingDevices.add(mac);
                }
            }
            result.put("connectingDevcies", connectingDevices);
            result.put("connectedDevices", bluetoothManager.getConnectedDevices());
            // Any exception while gathering state is reported as 1102.
            responseOK(successCallback, result);
        } catch (Exception e) {
            responseError(failCallback, H5ErrorConst.ERROR_ARGUMENT_ILLEGAL);
        }
    }

    /**
     * 获取连接设备的所有特征值
     */
    @JSBridgeMethod
    public void findBleDeviceCharacteristics(JBMap options, JBCallback successCallback, JBCallback failCallback) {
        String deviceId;
        try {
            // Requires a non-empty deviceId (1102 otherwise) and a connected status (1009
            // otherwise).
            deviceId = options.getString("deviceId");
            options.getJBArray("services");
            if (TextUtils.isEmpty(deviceId)) {
                responseError(failCallback, H5ErrorConst.ERROR_ARGUMENT_ILLEGAL);
                return;
            }

            if (!"connected".equalsIgnoreCase(bluetoothManager.getBleConnectStatus())) {
                responseError(failCallback, H5ErrorConst.ERROR_CONNECT_DEVICE);
                return;
            }

            // Flattens every characteristic of every service discovered for deviceId into pairs of
            // upper-cased service and characteristic UUIDs.
            HashMap<String, List<BluetoothGattService>> allService = bluetoothManager.getBluetoothGattServiceMap();

            List<Characteristic> characteristics = new ArrayList<>();
            List<BluetoothGattService> services = allService.get(deviceId);
            if (services != null && !services.isEmpty()) {
                for (BluetoothGattService service : services) {
                    String serviceId = service.getUuid().toString();
                    for (BluetoothGattCharacteristic ch : service.getCharacteristics()) {
                        Characteristic characteristic = new Characteristic();
                        characteristic.setServiceId(serviceId.toUpperCase());
                        characteristic.setCharacteristicId(ch.getUuid().toString().toUpperCase());
                        characteristics.add(characteristic);
                    }
                }
            }
            HashMap<String, Object> map = new HashMap<>();
            map.put("characteristics", characteristics);
            // A deviceId with no services in the map still gets success, with an empty
            // characteristics list.
            responseOK(successCallback, map);
        } catch (Exception e) {
            responseError(failCallback, H5ErrorConst.ERROR_ARGUMENT_ILLEGAL);
            return;
        }
    }

    /**
     * 获取已连接的设备(只有一个设备)
     */
    @JSBridgeMethod
    public void getConnectedBleDevices(JBMap options, JBCallback successCallback, JBCallback failCallback) {
        JBArray serviceIds;
        try {
            // Builds a one-element list from the manager's current MAC and name after the same
            // readiness check that createBleConnection uses.
            serviceIds = options.getJBArray("services");
            ArrayList<String> services = new ArrayList<>();
            for (int i = 0; i < serviceIds.size(); i++) {
                services.add(serviceIds.getString(i));
            }
            Pair<Boolean, Integer> pair = JsLogicUtils.INSTANCE.checkBleReady(mContext);
            boolean ready = pair.getFirst();
            if (!ready) {
                int errorCode = pair.getSecond();
                responseError(failCallback, errorCode);
                return;
            }
            String mac = bluetoothManager.getCurrentMac();
            String name = bluetoothManager.getDeviceName();

            // An empty MAC or name is treated as having no connected device and is reported as
            // 1009.
            if (mac.isEmpty() || name.isEmpty()) {
                responseError(failCallback, H5ErrorConst.ERROR_CONNECT_DEVICE);
                return;
            }
            ArrayList<DeviceBean> devices = new ArrayList<>();
            DeviceBean bean = new DeviceBean();
            bean.setName(name);
            bean.setDeviceId(mac);
            devices.add(bean);

            HashMap<String, Object> map = new HashMap<>();
            map.put("devices", devices);
            responseOK(successCallback, map);
        } catch (Exception e) {
            responseError(failCallback, H5ErrorConst.ERROR_ARGUMENT_ILLEGAL);
            return;
        }
    }

    /**
     * 初始化蓝牙适配器
     */
    @JSBridgeMethod
    public void initBleAdapter(JBMap options, JBCallback successCallback, JBCallback failCallback) {
        try {
            // Nothing is set up here, so calling this always reports success unless responding
            // itself throws.
            responseOK(successCallback);
        } catch (Exception e) {
            responseError(failCallback, H5ErrorConst.ERROR_ARGUMENT_ILLEGAL);
        }
    }

    /**
     * 使能蓝牙特征数据命令回调
     */
    @JSBridgeMethod
    public void notifyBleCharacteristicValueChange(JBMap options, final JBCallback notifyCallback, final JBCallback failCallback) {
        try {
            // Each of the three ids must be non-empty. An empty one is logged and refused with
            // 1102 before the connection is checked.
            String deviceId = options.getString("deviceId");
            String serviceId = options.getString("serviceId");
            String characteristicId = options.getString("characteristicId");
            // state is passed unchanged to notifyCharacteristic.
            boolean state = options.getBoolean("state");

            if (TextUtils.isEmpty(deviceId)) {
                QNLogUtils.logAndWrite("BluetoothModule" + "deviceId为空");
                responseError(failCallback, H5ErrorConst.ERROR_ARGUMENT_ILLEGAL);
                return;
            }
            if (TextUtils.isEmpty(serviceId)) {
                QNLogUtils.logAndWrite("BluetoothModule" + "serviceId为空");
                responseError(failCallback, H5ErrorConst.ERROR_ARGUMENT_ILLEGAL);
                return;
            }
            if (TextUtils.isEmpty(characteristicId)) {
                QNLogUtils.logAndWrite("BluetoothModule" + "characteristicId为空");
                responseError(failCallback, H5ErrorConst.ERROR_ARGUMENT_ILLEGAL);
                return;
            }

            // Checks only the manager's single connection status, whichever deviceId was given.
            if (!"connected".equalsIgnoreCase(bluetoothManager.getBleConnectStatus())) {
                responseError(failCallback, H5ErrorConst.ERROR_CONNECT_DEVICE);
                return;
            }
            // The callback is kept only when the request was started. It is answered later by
            // onDescriptorWrite. A failed start is reported as 1007.
            if (bluetoothManager.notifyCharacteristic(deviceId, serviceId, characteristicId, state)) {
                this.notifyCallback = notifyCallback;
            } else {
                responseError(failCallback, H5ErrorConst.ERROR_NO_CHARACTERISTIC_VALE);
            }
        } catch (Exception e) {
            responseError(failCallback, H5ErrorConst.ERROR_ARGUMENT_ILLEGAL);
        }


    }

    /**
     * 移除蓝牙监听
     */
    public void onDestroy() {
        // Unregisters the three listeners by hashCode. After this, manager events no longer reach
        // any stored JavaScript callback.
        bluetoothManager.removeListener(hashCode);
    }

    @Override
    public void onRelease() {
        // The bridge's release hook reuses onDestroy, so both paths detach the listeners the same
        // way.
        onDestroy();
    }

    /**
     * 读蓝牙特征数据命令回调
     */
    @JSBridgeMethod
    public void readBleCharacteristicValue(JBMap options, JBCallback readCallback, final JBCallback failCallback) {
        try {
            // Validation mirrors notifyBleCharacteristicValueChange: three non-empty ids, then a
            // connected status.
            String deviceId = options.getString("deviceId");
            String serviceId = options.getString("serviceId");
            String characteristicId = options.getString("characteristicId");


            if (TextUtils.isEmpty(deviceId)) {
                QNLogUtils.logAndWrite("BluetoothModule" + "deviceId为空");
                responseError(failCallback, H5ErrorConst.ERROR_ARGUMENT_ILLEGAL);
                return;
            }
            if (TextUtils.isEmpty(serviceId)) {
                QNLogUtils.logAndWrite("BluetoothModule" + "serviceId为空");
                responseError(failCallback, H5ErrorConst.ERROR_ARGUMENT_ILLEGAL);
                return;
            }
            if (TextUtils.isEmpty(characteristicId)) {
                QNLogUtils.logAndWrite("BluetoothModule" + "characteristicId为空");
                responseError(failCallback, H5ErrorConst.ERROR_ARGUMENT_ILLEGAL);
                return;
            }
            if (!"connected".equalsIgnoreCase(bluetoothManager.getBleConnectStatus())) {
                responseError(failCallback, H5ErrorConst.ERROR_CONNECT_DEVICE);
                return;
            }
            // As with notify, the callback is stored only when the manager starts the read, and
            // onCharacteristicRead answers it. A refused start is reported as 1007, and the
            // parameter shadows the field, hence the this qualifier.
            if (bluetoothManager.readCharacteristicValue(deviceId, serviceId, characteristicId)) {
                this.readCallback = readCallback;
            } else {
                responseError(failCallback, H5ErrorConst.ERROR_NO_CHARACTERISTIC_VALE);
            }
        } catch (Exception e) {
            responseError(failCallback, H5ErrorConst.ERROR_ARGUMENT_ILLEGAL);
        }
    }

    /**
     * 当蓝牙监听的状态改变时添加回调方法
     */
    @JSBridgeMethod
    public void setBleAuthorityChangeListener(JBMap map, JBCallback successCallback, JBCallback failCallback) {
        try {
            // The assignment happens before the null check, so a missing callback also clears any
            // earlier one, silencing later authority events, and is reported as 1102.
            bluetoothAuthorityCallBack = map.getCallback("callback");
            if (bluetoothAuthorityCallBack == null) {
                responseError(failCallback, H5ErrorConst.ERROR_ARGUMENT_ILLEGAL);
                return;
            }
            responseOK(successCallback);
        } catch (Exception e) {
            responseError(failCallback, H5ErrorConst.ERROR_ARGUMENT_ILLEGAL);
        }
    }

    /**
     * 设置监听监听特征值回调函数
     */
    @JSBridgeMethod
    public void setBleCharacteristicValueChangeListener(JBMap map, JBCallback successCallback, JBCallback failCallback) {
        try {
            // Same pattern: the new callback replaces the old one, and a null callback both clears
            // it and fails with 1102.
            characterValueDataCallBack = map.getCallback("callback");
            if (characterValueDataCallBack == null) {
                responseError(failCallback, H5ErrorConst.ERROR_ARGUMENT_ILLEGAL);
                return;
            }
            responseOK(successCallback);
        } catch (Exception e) {
            responseError(failCallback, H5ErrorConst.ERROR_ARGUMENT_ILLEGAL);
        }
    }

    /**
     * 设置蓝牙连接状态改变的方法参数
     */
    @JSBridgeMethod
    public void setBleConnectionStateChangeListener(JBMap map, JBCallback successCallback, JBCallback failCallback) {
        try {
            // Replaces the connection-state callback, with the same null handling as the other
            // listener setters.
            bluetoothConnectCallBack = map.getCallback("callback");
            if (bluetoothConnectCallBack == null) {
                responseError(failCallback, H5ErrorConst.ERROR_ARGUMENT_ILLEGAL);
                return;
            }
            responseOK(successCallback);
        } catch (Exception e) {
            responseError(failCallback, H5ErrorConst.ERROR_ARGUMENT_ILLEGAL);
        }
    }

    /**
     * 搜索设备的时候返回的一些数据
     */
    @JSBridgeMethod
    public void setBleDeviceFoundListener(JBMap map, JBCallback successCallback, JBCallback failCallback) {
        try {
            // The stored callback receives the device lists built in onDeviceScanListener.
            bluetoothDeviceCallBack = map.getCallback("callback");
            if (bluetoothDeviceCallBack == null) {
                responseError(failCallback, H5ErrorConst.ERROR_ARGUMENT_ILLEGAL);
                return;
            }
            responseOK(successCallback);
        } catch (Exception e) {
            responseError(failCallback, H5ErrorConst.ERROR_ARGUMENT_ILLEGAL);
        }
    }

    /**
     * 监听蓝牙扫描状态
     */
    @JSBridgeMethod
    public void setBleScanStateChangeListener(JBMap options, JBCallback successCallback, JBCallback failCallback) {
        try {
            // The stored callback receives the isScan flag from onScan.
            bluetoothScanStateCallBack = options.getCallback("callback");
            if (bluetoothScanStateCallBack == null) {
                responseError(failCallback, H5ErrorConst.ERROR_ARGUMENT_ILLEGAL);
                return;
            }
            responseOK(successCallback);
        } catch (Exception e) {
            responseError(failCallback, H5ErrorConst.ERROR_ARGUMENT_ILLEGAL);
        }
    }

    /**
     * 开始搜索附近的蓝牙设备
     */
    @JSBridgeMethod
    public void startBleDevicesDiscovery(JBMap options, JBCallback successCallback, JBCallback failCallback) {
        try {
            //开始搜索前校验蓝牙状态
            Pair<Boolean, Integer> pair = JsLogicUtils.INSTANCE.checkBleReady(mContext);
            // When not ready, the code from checkBleReady is returned unchanged.
            boolean ready = pair.getFirst();
            if (!ready) {
                int errorCode = pair.getSecond();
                responseError(failCallback, errorCode);
                return;
            }
            // A scan already in progress is refused with 1005 rather than restarted.
            if (bluetoothManager.getBleScannerState()) {
                responseError(failCallback, H5ErrorConst.ERROR_STOP_SCAN);//正在扫描中
                return;
            }
            options.getJBArray("services");
            // interval and timeout are passed to the manager as given. Found devices then arrive
            // through onDeviceScanListener, and scan state arrives through onScan.
            long timeout = options.getLong("timeout");
            long interval = options.getLong("interval");
            bluetoothManager.startBluetoothDevicesDiscovery(interval, timeout);//开始搜索之后需要等待回调
            responseOK(successCallback);
        } catch (Exception e) {
            responseError(failCallback, H5ErrorConst.ERROR_ARGUMENT_ILLEGAL);
        }
    }

    /**
     * 停止搜索蓝牙设备
     */
    @JSBridgeMethod
    public void stopBleDevicesDiscovery(JBMap options, JBCallback successCallback, JBCallback failCallback) {
        try {
            // Reports success once stopping is requested, without checking whether a scan was
            // running.
            bluetoothManager.stopBluetoothDevicesDiscovery();//停止搜索
            responseOK(successCallback);
        } catch (Exception e) {
            responseError(failCallback, H5ErrorConst.ERROR_ARGUMENT_ILLEGAL);
        }
    }

    /**
     * 写蓝牙特征数据命令回调
     */
    @JSBridgeMethod
    public void writeBleCharacteristicValue(JBMap options, final JBCallback writeCallback, final JBCallback failCallback) {
        try {
            // Uses the same checks as a read, plus a non-empty value string that is passed to the
            // manager unchanged.
            String deviceId = options.getString("deviceId");
            String serviceId = options.getString("serviceId");
            String characteristicId = options.getString("characteristicId");
            String value = options.getString("value");

            if (TextUtils.isEmpty(deviceId)) {
                QNLogUtils.logAndWrite("BluetoothModule" + "deviceId为空");
                responseError(failCallback, H5ErrorConst.ERROR_ARGUMENT_ILLEGAL);
                return;
            }
            if (TextUtils.isEmpty(serviceId)) {
                QNLogUtils.logAndWrite("BluetoothModule" + "serviceId为空");
                responseError(failCallback, H5ErrorConst.ERROR_ARGUMENT_ILLEGAL);
                return;
            }
            if (TextUtils.isEmpty(characteristicId)) {
                QNLogUtils.logAndWrite("BluetoothModule" + "characteristicId为空");
                responseError(failCallback, H5ErrorConst.ERROR_ARGUMENT_ILLEGAL);
                return;
            }
            if (TextUtils.isEmpty(value)) {
                QNLogUtils.logAndWrite("BluetoothModule" + "value为空");
                responseError(failCallback, H5ErrorConst.ERROR_ARGUMENT_ILLEGAL);
                return;
            }

            if (!"connected".equalsIgnoreCase(bluetoothManager.getBleConnectStatus())) {
                responseError(failCallback, H5ErrorConst.ERROR_CONNECT_DEVICE);
                return;
            }
            // Stores writeCallback only for an accepted write, which onCharacteristicWrite later
            // answers and clears. A refused write is reported as 1007.
            if (bluetoothManager.writeCharacteristicValue(deviceId, serviceId, characteristicId, value)) {
                this.writeCallback = writeCallback;
            } else {
                responseError(failCallback, H5ErrorConst.ERROR_NO_CHARACTERISTIC_VALE);
            }
        } catch (Exception e) {
            responseError(failCallback, H5ErrorConst.ERROR_ARGUMENT_ILLEGAL);
        }
    }
}
