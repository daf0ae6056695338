/*
 * Passes events between a food scale's Bluetooth layer and a web page shown through MeasureView.
 * Local broadcasts about scan results, connection state, weight readings and taring reach the
 * receiver built in initDataReceiver, which turns them into view callbacks. The flags
 * isFoodScaleConnect, hasSendDeviceInfoToH5 and isNowBleFoodScale are shared by the connection
 * callbacks, the scan handler and the device-info reply. Commands from the page flow the other
 * way, through doBleOperation and onWriteDecodeToScale. initData registers the system
 * Bluetooth/location listener, registerReceiver starts scale data, and detachView undoes both.
 */
package com.dravanex.taste.jsbridge.mvp.presenter

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.Gson
import com.kingnew.overseaspub.system.constant.SystemConst
import com.dravanex.plus.qnlogutils.QNLoggerUtils
import com.dravanex.qnble.scanner.ScanResult
import com.dravanex.qnble.utils.BleUtils
import com.dravanex.scale.config.RealScaleInfoManager
import com.dravanex.scale.config.ScaleConfigManager
import com.dravanex.scale.constant.ScaleType
import com.dravanex.scale.measure.ble.ScaleFoodietManager
import com.dravanex.scale.measure.broadcast.ScaleFoodBroadcastService
import com.dravanex.scale.model.BleScale
import com.dravanex.scale.utils.ScaleBleUtils
import com.dravanex.taste.jsbridge.bean.H5DeviceInfoBean
import com.dravanex.taste.jsbridge.bean.H5ScaleDataBean
import com.dravanex.taste.util.UnitUtils
import com.dravanex.utils.NumberUtils
import com.yolanda.jsbridgelib.jsbridge.module.JBCallback
import com.yolanda.kitchen.measure.mvp.view.MeasureView

/**
 * Holds no Bluetooth objects itself; scale access goes through the singleton managers, and UI or
 * platform work goes through mView.
 */
class MeasurePresenterImpl(val mView: MeasureView) {
    /**
     * Set by initData and never cleared here, so it records that initData ran at least once.
     */
    var mHasInit = false
    /**
     * Bound to the main looper, so posted work runs on the UI thread whichever thread calls
     * onScanDevice or onDisconnected.
     */
    private val mHandler: Handler by lazy {
        Handler(Looper.getMainLooper())
    }
    /**
     * Limits the device-info reply to once per connection; onDisconnected and unRegisterReceiver
     * reset it.
     */
    var hasSendDeviceInfoToH5 = false
    var isNowBleFoodScale = false
    /**
     * True while connected or connecting, which makes onScanDevice ignore further scan results.
     */
    var isFoodScaleConnect = false

    @SuppressLint("MissingPermission")
    private val mStateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent) {
            when (intent.action) {
                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    // A missing extra reads as 0, and only STATE_OFF and STATE_ON are reported, so
                    // intermediate states such as turning on are ignored.
                    when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)) {
                        BluetoothAdapter.STATE_OFF -> mView.onBluetoothState(false)
                        BluetoothAdapter.STATE_ON -> mView.onBluetoothState(true)
                    }
                }
                // A location-mode change is reported through the same callback, with the combined
                // result of BleUtils.isEnable rather than the raw location setting.
                LocationManager.MODE_CHANGED_ACTION -> mView.onBluetoothState(BleUtils.isEnable(mView.getCtx()))
            }
        }
    }
    private var mViewSupportBle = false
    /**
     * Removes the local data receiver first, then the context-registered state receiver, which is
     * unregistered only if initData registered it.
     */
    fun detachView() {
        unRegisterReceiver()
        if (stateRegistered) {
            stateRegistered = false
            mView.getCtx().unregisterReceiver(mStateReceiver)
        }
    }

    /**
     * Maps the page's command strings to view actions; stop-scan and disconnect share one action,
     * and unknown strings do nothing.
     */
    fun doBleOperation(type: String) {
        when (type) {
            "ENABLE_BLUETOOTH" -> {
                mView.openBluetooth()
            }
            "REQUEST_LOCATION_PERMISSION" -> {
                mView.requestLocationPermission()
            }
            "ENABLE_LOCATION_SERVICE" -> {
                mView.openLocationService()
            }
            "START_SCAN_SCALE_DATA" -> {
                mView.startScanScale()
            }
            "STOP_SCAN_SCALE_DATA", "DISCONNECT_SCALE" -> {
                mView.stopScanScale()
            }
        }
    }

    /**
     * With supportBle false, only the flags are set: no unit listener and no state receiver.
     */
    fun initData(supportBle: Boolean) {
        mHasInit = true
        mViewSupportBle = supportBle
        if (mViewSupportBle) {
            RealScaleInfoManager.getInstance().setRealScaleInfoListener { scaleInfo ->
                run {
                    // Unit updates are taken only from the three food-scale categories; readings
                    // from any other category leave the current unit unchanged.
                    if (scaleInfo.scaleCategory == ScaleType.SCALE_BROADCAST_SINGLE_FOODIET ||
                            scaleInfo.scaleCategory == ScaleType.SCALE_BROADCAST_DOUBLE_FOODIET ||
                            scaleInfo.scaleCategory == ScaleType.SCALE_BLE_FOODIET) {
                        // Scale unit codes map to app units as 1 g, 2 ml, 3 oz, 4 lb:oz and 5 milk
                        // ml; any other code leaves the unit as it was. This is the inverse of the
                        // setUnit mapping in onWriteDecodeToScale.
                        when (scaleInfo.scaleUnit) {
                            1 -> UnitUtils.setCurrentUnitIndex(SystemConst.WEIGHT_TYPE_G)
                            2 -> UnitUtils.setCurrentUnitIndex(SystemConst.WEIGHT_TYPE_ML)
                            4 -> UnitUtils.setCurrentUnitIndex(SystemConst.WEIGHT_TYPE_LB_OZ)
                            3 -> UnitUtils.setCurrentUnitIndex(SystemConst.WEIGHT_TYPE_OZ)
                            5 -> {
                                UnitUtils.setCurrentUnitIndex(SystemConst.WEIGHT_TYPE_MILKML)
                            }
                        }
                    }
                }
            }
            val filter = IntentFilter()
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            filter.addAction(LocationManager.MODE_CHANGED_ACTION)
            // The listener is replaced on every call, but the state receiver is registered at most
            // once until detachView removes it, even if initData runs again.
            if (!stateRegistered) {
                stateRegistered = true
                val ctx = mView.getCtx()
                ctx.registerReceiver(mStateReceiver, filter)
            }
        }
    }

    /**
     * Guards mStateReceiver, so it is registered on the context only once and unregistered only
     * when registered.
     */
    private var stateRegistered = false
    fun onConnected() {
        // Only marks the connection; the device-info reply and unit handling are driven by the
        // data broadcasts.
        isFoodScaleConnect = true
    }

    /**
     * Synchronized so that two threads reporting data at once cannot both pass the flag check and
     * send the device info twice.
     */
    @Synchronized
    fun sendDeviceInfoToH5(info: H5DeviceInfoBean, jbCallback: JBCallback?, isBleScale: Boolean?) {
        if (hasSendDeviceInfoToH5) {
            return
        }
        // When the callback is null or the info is invalid, the flag stays false, so the next
        // reading tries again.
        if (null != jbCallback && info.isValid()) {
            val json = Gson().toJson(info)
            jbCallback.apply(json)
            // A null isBleScale, which the data receiver passes once info was already sent or the
            // mac was missing, counts as not a BLE scale.
            isNowBleFoodScale = isBleScale ?: false
            hasSendDeviceInfoToH5 = true
        }
    }

    fun onConnecting() {
        // Connecting sets the same flag as connected, so scan results stop starting new
        // connections while an attempt is still pending.
        isFoodScaleConnect = true
    }

    /**
     * Clears all per-connection state so the next device can send its info again.
     */
    fun onDisconnected() {
        isFoodScaleConnect = false
        hasSendDeviceInfoToH5 = false
        isNowBleFoodScale = false
        if (mViewSupportBle) {
            // The broadcast food scan restarts after a 200 ms delay on the main thread, and only
            // when the view supports BLE.
            mHandler.postDelayed({
                ScaleFoodBroadcastService.startFoodScan(mView.getCtx(), false)
            }, 200)
        }
    }

    /**
     * 处理扫描结果
     * @param scanResult ScanResult
     */
    fun onScanDevice(scanResult: ScanResult) {
        // Skips scan results while a scale is connected or connecting, so one connection is not
        // replaced by another.
        if (isFoodScaleConnect) {
            return
        }
        val scaleType = ScaleBleUtils.checkScaleType(scanResult)
        // Only BLE food scales are connected here; broadcast-type scales need no connection and
        // are ignored.
        if (ScaleType.SCALE_BLE_FOODIET == scaleType) {
            // The connection is started on the main thread, with a BleScale holding just the mac
            // and category.
            mHandler.post {
                val mBleScale = BleScale()
                mBleScale.mac = scanResult.mac
                mBleScale.scaleCategory = ScaleType.SCALE_BLE_FOODIET
                ScaleFoodietManager.getInstance(mView.getCtx()).startConnect(mBleScale, scanResult)
            }
        }
    }

    /**
     * 接收从H5发送来的要操作的蓝牙项
     * @param type String
     * @param data String
     */
    fun onWriteDecodeToScale(type: String, data: String) {
        // setUnit and setStandbyTime change the shared scale config before telling the manager,
        // which then sends the value held in that config.
        val manager = ScaleFoodietManager.getInstance(mView.getCtx())
        val scaleConfig = ScaleConfigManager.getInstance().scaleConfig
        when (type) {
            "setUnit" -> {
                // Page unit names map to codes as g 1, ml 2, oz 3, lb 4, milkml 5. An unknown name
                // leaves the code unchanged but setUnit is still called, so the current unit is
                // sent again.
                when (data) {
                    "milkml" -> {
                        scaleConfig.scaleUnit = 5
                    }
                    "g" -> {
                        scaleConfig.scaleUnit = 1
                    }
                    "ml" -> {
                        scaleConfig.scaleUnit = 2
                    }
                    "oz" -> {
                        scaleConfig.scaleUnit = 3
                    }
                    "lb" -> {
                        scaleConfig.scaleUnit = 4
                    }
                }
                manager.setUnit()
            }
            "setPeeled" -> {
                manager.setPeel(true)
            }
            "setStandbyTime" -> {
                // Seconds from the page map to levels: 120 gives 1, 210 gives 2, 300 gives 3. For
                // other values the stored level is sent again unchanged.
                when (data) {
                    "300" -> {
                        scaleConfig.standby = 3
                    }
                    "210" -> {
                        scaleConfig.standby = 2
                    }
                    "120" -> {
                        scaleConfig.standby = 1
                    }
                }
                manager.setStandby(scaleConfig.standby)
            }
            "setDeviceOff" -> {
                manager.turnOff()
            }
            "newSetStandbyTime" -> {
                // Unlike setStandbyTime, the seconds are sent directly as a double, and any value
                // outside the five listed sends nothing.
                when (data) {
                    "120" -> {
                        manager.setScaleOvertime(120.0)
                    }
                    "240" -> {
                        manager.setScaleOvertime(240.0)
                    }
                    "300" -> {
                        manager.setScaleOvertime(300.0)
                    }
                    "600" -> {
                        manager.setScaleOvertime(600.0)
                    }
                    "1800" -> {
                        manager.setScaleOvertime(1800.0)
                    }
                }
            }
            "setMicroMeasure" -> {
                // 设置微量称模式
                when (data) {
                    "0" -> {
                        manager.switchMicroMeasureMode(false)
                    }
                    "1" -> {
                        manager.switchMicroMeasureMode(true)
                    }
                }
            }
        }
    }

    /**
     * The filter is rebuilt on every call but used only on the first registration; later calls
     * return until unRegisterReceiver clears mReceiver and the flag.
     */
    fun registerReceiver() {
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA")
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_FOOD_GET_SCALE")
        intentFilter.addAction("com.dravanex.scale.constant.BROADCAST_FOODIET_BLE_PEEL")
        intentFilter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE")
        if (null == mReceiver && !registered) {
            initDataReceiver()
            registered = true
            QNLoggerUtils.d("yang", "我被注册了：" + mView.getCtx().javaClass.simpleName + "----" + mReceiver)
            val localBroadcastManager = LocalBroadcastManager.getInstance(mView.getCtx())
            // LocalBroadcastManager delivers only broadcasts sent within this app process.
            localBroadcastManager.registerReceiver(mReceiver!!, intentFilter)
        }
    }

    private var registered = false

    /**
     * Non-null only while registered; unRegisterReceiver sets it back to null, so each
     * registerReceiver call creates a new receiver.
     */
    var mReceiver : BroadcastReceiver? = null
    private fun initDataReceiver() {
        mReceiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                when (intent.action) {
                    "com.dravanex.scale.constant.BROADCAST_FOOD_GET_SCALE" -> {
                        // A scan result is passed to the view, not to onScanDevice directly, so
                        // the view decides whether to call back into this presenter.
                        val scanResult: ScanResult? = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_SCAN_RESULT_DATA")
                        if (scanResult != null) {
                            mView.onScanDevice(scanResult)
                        }
                    }
                    "com.dravanex.ble.BROADCAST_CONNECTION_STATE" -> {
                        val connectState = intent.getIntExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 0)
                        // State codes: 1 connected, 2 connecting, 0 disconnected; a missing extra
                        // also reads as 0 and is treated as a disconnect. Other codes are ignored.
                        when (connectState) {
                            1 -> {
                                mView.onConnected()
                                mView.onGetDecodeType("connected")
                            }
                            2 -> {
                                mView.onConnecting()
                            }
                            0 -> {
                                mView.onDisconnected()
                                mView.onGetDecodeType("disconnected")
                            }
                        }
                    }
                    "com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA" -> {
                        val mac: String? = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS")
                        val isWeightPeeled: Boolean = intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_IS_WEIGHT_PEEL", false)
                        val weight = intent.getDoubleExtra("com.dravanex.scale.constant.EXTRA_WEIGHT", 0.0)
                        val isNegative: Boolean = intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_IS_WEIGHT_NEGATIVE", false)
                        val isOverLoad: Boolean = intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_IS_WEIGHT_OVERLOAD", false)
                        val isSteady: Boolean = intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_IS_STEADY", false)
                        val result: ScanResult? = intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_SCAN_RESULT_DATA")
                        val scaleVersion = intent.getIntExtra("com.dravanex.scale.constant.EXTRA_SCALE_VERSION", 0)
                        // 闲置时间是多少
                        val standby = intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_IS_STANDBY", false)
                        // 是否是支持设置关机时间
                        val supportSetStandby = intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_IS_SUPPORT_SET_SCALE_OVERTIME", false)
                        // 是否是支持微量称模式
                        val isSupportMicroMeasure = intent.getBooleanExtra("com.dravanex.scale.constant.IS_SUPPORT_MICRO_MEASURE_MODE", false)
                        // 设备当前配置的闲置关机时间
                        var standbyTime = 0
                        try {
                            // The overtime arrives as a double and is truncated by toInt, so 300.0
                            // becomes 300; any failure leaves the value at 0.
                            standbyTime = intent.getDoubleExtra("com.dravanex.scale.constant.EXTRA_SCALE_OVERTIME", 0.0).toInt()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        val fixed = intent.getIntExtra("com.dravanex.scale.constant.EXTRA_CUR_UNIT_RATIO", 0)
                        // The ratio is formatted before the comparisons, so a ratio that formats
                        // to exactly 0.1 gives precision 1; anything other than 1.0 or 0.1 falls
                        // back to 0.
                        val format = NumberUtils.format(intent.getDoubleExtra("com.dravanex.scale.constant.EXTRA_WEIGHTRADIO", 1.0).toFloat())
                        val weightRatio = format.toDouble()
                        val precision: Int = if (weightRatio == 1.0) {
                            0 // 正常精度
                        } else if (weightRatio == 0.1) {
                            1 // 高精度
                        } else {
                            0
                        }

                        // 是否支持单位切换 -- 当 supportSwitchUnit 为 true 才会解析此参数
                        val supportUnitList: String
                        val supportSwitchUnit: Boolean = intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_IS_SUPPORT_APP_SWITCH_UNIT", false)
                        if (supportSwitchUnit) {
                            val resData: ArrayList<Int>? = intent.getIntegerArrayListExtra("com.dravanex.scale.constant.EXTRA_SUPPORT_UNIT_LIST")
                            if (resData != null && resData.isNotEmpty()) {
                                // Builds a five-character flag string in the fixed code order 1,
                                // 2, 8, 16, 4; for example, a list of [1, 4] gives "10001". An
                                // empty or missing list gives an empty string.
                                supportUnitList = "" +
                                        (if (resData.contains(1)) "1" else "0") +
                                        (if (resData.contains(2)) "1" else "0") +
                                        (if (resData.contains(8)) "1" else "0") +
                                        (if (resData.contains(16)) "1" else "0") +
                                        (if (resData.contains(4)) "1" else "0")
                            } else {
                                supportUnitList = ""
                            }
                        } else {
                            supportUnitList = ""
                        }

                        val mWeightInfo = H5ScaleDataBean()
                        mWeightInfo.weight = weight
                        // The unit comes from the app's current unit setting rather than from the
                        // broadcast, so it reflects the last change made through the initData
                        // listener.
                        mWeightInfo.weightUnit = UnitUtils.currentUnitString(ctx)
                        mWeightInfo.type = if (isNegative) 1 else 0
                        mWeightInfo.isOverWeight = isOverLoad
                        mWeightInfo.isSteady = if (isSteady) 1 else 0
                        mWeightInfo.precision = precision
                        // 闲置时间
                        mWeightInfo.standByTime = if (supportSetStandby) 2 else if (standby) 1 else 0
                        mWeightInfo.fixed = fixed
                        mWeightInfo.supportUnits = supportUnitList
                        mWeightInfo.supportMicroMeasure = if (isSupportMicroMeasure) 1 else 0
                        mWeightInfo.standByTimeValue = standbyTime

                        QNLoggerUtils.d(this.javaClass.simpleName, mWeightInfo.toString() + "----" + mac)

                        // The device bean is always passed, but it is filled only before the info
                        // has been sent and when a mac is present; otherwise it stays empty and
                        // isBleScale stays null.
                        val device = H5DeviceInfoBean()
                        var isBleScale: Boolean? = null
                        if (!hasSendDeviceInfoToH5) {
                            if (mac != null) {
                                device.mac = mac
                                device.firmwareVersion = scaleVersion.toString()
                                // The model, name and BLE check come from the scan result; a null
                                // result gives an empty scale name.
                                device.deviceModel = ScaleBleUtils.decodeInternalModel(result)
                                device.scaleName = result?.localName ?: ""
                                isBleScale = ScaleType.SCALE_BLE_FOODIET == ScaleBleUtils.checkScaleType(result)
                            }
                        }
                        mView.onReceiverData(mWeightInfo, device, isBleScale)
                    }
                    "com.dravanex.scale.constant.BROADCAST_FOODIET_BLE_PEEL" -> {
                        mView.onGetDecodeType("onPeeled")
                    }
                }
            }

        }
    }

    /**
     * Does nothing unless the receiver exists and is registered, so repeated calls, including the
     * one from detachView, are harmless.
     */
    fun unRegisterReceiver() {
        if (null != mReceiver && registered) {
            registered = false
            QNLoggerUtils.d("yang", "我被注销了：" + mView.getCtx().javaClass.simpleName + "----" + mReceiver)
            val localBroadcastManager = LocalBroadcastManager.getInstance(mView.getCtx())
            localBroadcastManager.unregisterReceiver(mReceiver!!)
            mReceiver = null
            // The disconnect that stopping causes can no longer be received, so it is taken here
            // (without the rescan of onDisconnected).
            if (isFoodScaleConnect) {
                // Like onDisconnected, this clears the per-connection flags, but it skips the
                // rescan, and the page still gets a "disconnected" event.
                isFoodScaleConnect = false
                hasSendDeviceInfoToH5 = false
                isNowBleFoodScale = false
                mView.onGetDecodeType("disconnected")
            }
        }
    }

}
