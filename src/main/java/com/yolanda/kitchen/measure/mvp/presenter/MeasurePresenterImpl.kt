/*
 * Connects food scales to an H5 page. Scan results and readings arrive as local broadcasts;
 * readings are turned into H5ScaleDataBean and H5DeviceInfoBean objects and handed to the
 * MeasureView. H5 commands come in through onWriteDecodeToScale and doBleOperation and go out to
 * ScaleFoodietManager or to the view. Three flags tie the flow together: isFoodScaleConnect blocks
 * new BLE connects while a scale is connecting or connected, hasSendDeviceInfoToH5 lets device
 * info reach H5 once per connection, and isNowBleFoodScale records whether the reported scale was
 * the BLE kind. onDisconnected and unRegisterReceiver clear all three flags, and detachView
 * removes both receivers.
 */
package com.yolanda.kitchen.measure.mvp.presenter

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.yolanda.jsbridgelib.jsbridge.module.JBCallback
import com.google.gson.Gson
import com.kingnew.overseaspub.system.constant.SystemConst
import com.dravanex.plus.qnlogutils.QNLoggerUtils
import com.dravanex.qnble.scanner.ScanResult
import com.dravanex.scale.config.RealScaleInfoListener
import com.dravanex.scale.config.RealScaleInfoManager
import com.dravanex.scale.config.ScaleConfigManager
import com.dravanex.scale.constant.ScaleType
import com.dravanex.scale.measure.ble.ScaleFoodietManager
import com.dravanex.scale.measure.broadcast.ScaleFoodBroadcastService
import com.dravanex.scale.model.BleScale
import com.dravanex.scale.model.ScaleInfo
import com.dravanex.scale.utils.ScaleBleUtils
import com.dravanex.taste.jsbridge.bean.H5DeviceInfoBean
import com.dravanex.taste.jsbridge.bean.H5ScaleDataBean
import com.dravanex.taste.mvp.base.BasePresenter
import com.dravanex.taste.util.UnitUtils
import com.dravanex.utils.NumberUtils
import com.yolanda.kitchen.measure.mvp.view.MeasureView

class MeasurePresenterImpl(mView: MeasureView) :
    BasePresenter<MeasureView>(mView) {

    /**
     * Set true by initData whatever its argument; only the accessors read it here.
     */
    private var mHasInit = false
    /**
     * Gates the delayed rescan in onDisconnected, so no broadcast scan restarts unless initData
     * was called with true.
     */
    private var mViewSupportBle = false
    /**
     * Null means the data receiver is not registered; registerReceiver and unRegisterReceiver keep
     * this in step with the LocalBroadcastManager registration.
     */
    private var mReceiver: BroadcastReceiver? = null;
    /**
     * True from the first connecting state until a disconnect; while true, onScanDevice ignores
     * scan results.
     */
    private var isFoodScaleConnect: Boolean = false
    private var isNowBleFoodScale: Boolean = false
    /**
     * Once true, sendDeviceInfoToH5 does nothing and the data receiver stops filling device info,
     * until a disconnect resets it.
     */
    private var hasSendDeviceInfoToH5 = false
    /**
     * Lazily built on the main looper, so connects and the delayed rescan run on the main thread
     * whichever thread calls in.
     */
    private val mHandler by lazy { Handler(Looper.getMainLooper()) }

    fun onScanDevice(scanResult: ScanResult) {
        // A scale is already connecting or connected, so a further scan result must not start a
        // second connect.
        if (isFoodScaleConnect) return
        val type = ScaleBleUtils.checkScaleType(scanResult)
        if (type == ScaleType.SCALE_BLE_FOODIET) {
            mHandler.post {
                val bleScale = BleScale()
                bleScale.mac = scanResult.mac
                bleScale.scaleCategory = ScaleType.SCALE_BLE_FOODIET
                ScaleFoodietManager.getInstance(context).startConnect(bleScale,scanResult)
            }

        }
    }

    fun isFoodScaleConnect(): Boolean {
        return isFoodScaleConnect
    }


    fun setFoodScaleConnect(foodScaleConnect: Boolean) {
        isFoodScaleConnect = foodScaleConnect
    }

    fun setNowBleFoodScale(bleFoodScale: Boolean) {
        isNowBleFoodScale = bleFoodScale
    }

    fun isNowBleFoodScale(): Boolean {
        return isNowBleFoodScale
    }

    /**
     * Does nothing when context is null, and unknown type strings fall through the when. The
     * config object from the ScaleConfigManager singleton is changed in place before the manager
     * sends it.
     */
    fun onWriteDecodeToScale(type: String, data: String) {
        context?.let {
            val scaleFoodietManager = ScaleFoodietManager.getInstance(it)
            val scaleConfigManager = ScaleConfigManager.getInstance()
            val bleScaleConfig = scaleConfigManager.scaleConfig
            when (type) {
                //设置去皮
                "setPeeled" -> scaleFoodietManager.setPeel(true)
                //设置秤的待机时间
                "setStandbyTime" -> {
                    // Maps the H5 standby value to a scale code, for example "210" gives 2; any
                    // other string keeps the current standby, which setStandby still sends.
                    when (data) {
                        "120" -> bleScaleConfig.standby = 1
                        "210" -> bleScaleConfig.standby = 2
                        "300" -> bleScaleConfig.standby = 3
                    }
                    scaleFoodietManager.setStandby(bleScaleConfig.standby)
                }
                //设置秤的单位
                "setUnit" -> {
                    if (isNowBleFoodScale) {
                        // The 101-category BLE scale takes the same unit codes 1 to 5 as it
                        // reports back (its 1, 2, 4, 8, 16 bits only list the units it offers).
                        // An unknown string leaves scaleUnit unchanged, but setUnit() still sends
                        // it.
                        when (data) {
                            "g" -> bleScaleConfig.scaleUnit = 1
                            "ml" -> bleScaleConfig.scaleUnit = 2
                            "oz" -> bleScaleConfig.scaleUnit = 3
                            "lb" -> bleScaleConfig.scaleUnit = 4
                            "milkml" -> bleScaleConfig.scaleUnit = 5
                        }
                    } else {
                        when (data) {
                            "g" -> bleScaleConfig.scaleUnit = 1
                            "ml" -> bleScaleConfig.scaleUnit = 2
                            "oz" -> bleScaleConfig.scaleUnit = 3
                            "lb" -> bleScaleConfig.scaleUnit = 4
                            "milkml" -> bleScaleConfig.scaleUnit = 5
                        }
                    }
                    scaleFoodietManager.setUnit()
                }
                //设置秤关机
                "setDeviceOff" -> scaleFoodietManager.turnOff()
            }
        }
    }

    /**
     * unregisterReceiver throws IllegalArgumentException when mStateReceiver was never registered
     * (initData with false or without a context), and the empty catch absorbs that; an exception
     * from unRegisterReceiver also skips the state receiver removal.
     */
    override fun detachView() {
        context?.let {
            try {
                unRegisterReceiver()
                it.unregisterReceiver(mStateReceiver)
            } catch (e: Exception) {
            }
        }
        super.detachView()
    }

    /**
     * 处理H5请求的蓝牙操作
     */
    fun doBleOperation(type: String) {
        // "DISCONNECT_SCALE" and "STOP_SCAN_SCALE_DATA" both just stop scanning; any unlisted type
        // is ignored.
        when (type) {
            "DISCONNECT_SCALE", "STOP_SCAN_SCALE_DATA" -> view?.stopScanScale()
            "ENABLE_LOCATION_SERVICE" -> view?.openLocationService()
            "ENABLE_BLUETOOTH" -> view?.openBluetooth()
            "REQUEST_LOCATION_PERMISSION" -> view?.requestLocationPermission()
            "START_SCAN_SCALE_DATA" -> view?.startScanScale()
        }
    }

    fun getHasSendDeviceInfoToH5(): Boolean {
        return hasSendDeviceInfoToH5
    }

    /**
     * Synchronized so that two callers cannot both pass the flag check and send device info twice
     * for one connection. Nothing is sent when the callback is null or info.isValid() is false,
     * and the flag stays false so a later reading can retry.
     */
    @Synchronized
    fun sendDeviceInfoToH5(
        info: H5DeviceInfoBean,
        jbCallback: JBCallback?,
        isBleScale: Boolean?
    ) {
        //添加get状态，如果相同的一次连接，不会重复返回数据，如果重连，会返回数据
        if (!hasSendDeviceInfoToH5 && jbCallback != null && info.isValid()) {
            val deviceInfoStr = Gson().toJson(info)
            jbCallback.apply(deviceInfoStr)
            // A null isBleScale counts as not a BLE scale, which selects the else branch when
            // setUnit is handled.
            isNowBleFoodScale = isBleScale ?: false
            hasSendDeviceInfoToH5 = true
        }
    }


    /**
     * Always records the init state; the unit listener and Bluetooth state receiver are installed
     * only when supportBle is true.
     */
    fun initData(supportBle: Boolean) {
        mHasInit = true
        mViewSupportBle = supportBle

        if (!supportBle) return
        RealScaleInfoManager.getInstance().setRealScaleInfoListener(object :
            RealScaleInfoListener {
            override fun onScaleInfo(scaleInfo: ScaleInfo) {
                // Only the two broadcast food categories and the BLE food category update the app
                // unit; any other category is ignored.
                if (scaleInfo.scaleCategory == ScaleType.SCALE_BROADCAST_SINGLE_FOODIET
                    || scaleInfo.scaleCategory == ScaleType.SCALE_BROADCAST_DOUBLE_FOODIET
                    || scaleInfo.scaleCategory == ScaleType.SCALE_BLE_FOODIET
                ) {
                    // Only codes 1 to 5 are mapped. Any other code leaves the current unit
                    // unchanged.
                    when (scaleInfo.scaleUnit) {
                        1 -> UnitUtils.setCurrentUnitIndex(SystemConst.WEIGHT_TYPE_G)
                        2 -> UnitUtils.setCurrentUnitIndex(SystemConst.WEIGHT_TYPE_ML)
                        3 -> UnitUtils.setCurrentUnitIndex(SystemConst.WEIGHT_TYPE_OZ)
                        // Code 4 selects the combined pound-and-ounce unit, not plain pounds.
                        4 -> UnitUtils.setCurrentUnitIndex(SystemConst.WEIGHT_TYPE_LB_OZ)
                        5 -> UnitUtils.setCurrentUnitIndex(SystemConst.WEIGHT_TYPE_MILKML)
                    }
                }
            }

        })
        // With no context the unit listener is still installed, but the Bluetooth state receiver
        // is not, and detachView's catch covers the later unregister.
        val context = this.context ?: return
        val filter = IntentFilter()
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        // Registered on the context rather than LocalBroadcastManager, because adapter state
        // changes are system broadcasts.
        context.registerReceiver(mStateReceiver, filter)
    }

    fun getMHasInit(): Boolean {
        return mHasInit
    }

    fun setMHasInit(mHasInit: Boolean) {
        this.mHasInit = mHasInit
    }

    fun getMReceiver(): BroadcastReceiver? {
        return mReceiver
    }

    fun setMReceiver(mReceiver: BroadcastReceiver?) {
        this.mReceiver = mReceiver
    }

    fun setHasSendDeviceInfoToH5(hasSendDeviceInfoToH5: Boolean) {
        this.hasSendDeviceInfoToH5 = hasSendDeviceInfoToH5
    }



    /**
     * Turning-on and turning-off states, and the default 0 for a missing extra, match neither
     * branch and are ignored.
     */
    private val mStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)
            when (state) {
                BluetoothAdapter.STATE_OFF -> view?.onBluetoothState(false)
                BluetoothAdapter.STATE_ON -> view?.onBluetoothState(true)
            }
        }
    }

    /**
     * Clearing the flags lets the next scan connect again and the next reading resend device info
     * to H5.
     */
    fun onDisconnected() {
        isFoodScaleConnect = false
        hasSendDeviceInfoToH5 = false
        isNowBleFoodScale = false
        //延迟200ms后重新开始广播扫描
        if (mViewSupportBle) {
            mHandler.postDelayed({
                ScaleFoodBroadcastService.startFoodScan(
                    context,
                    false
                )
            }, 200)
        }
    }

    fun onConnecting() {
        isFoodScaleConnect = true
    }

    fun onConnected() {
        isFoodScaleConnect = true
    }

    /**
     * Registers only while mReceiver is null, so repeated calls do not register a second receiver;
     * the filter is built each time regardless.
     */
    fun registerReceiver() {
        val context = this.context ?: return
        val filter = IntentFilter()
        filter.addAction("com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA")
        filter.addAction("com.dravanex.scale.constant.BROADCAST_FOOD_GET_SCALE")
        filter.addAction("com.dravanex.scale.constant.BROADCAST_FOODIET_BLE_PEEL")
        filter.addAction("com.dravanex.ble.BROADCAST_CONNECTION_STATE")
        if (mReceiver == null) {
            initDataReceiver()
            QNLoggerUtils.d("dev","我被注册了：" + context.javaClass.simpleName + "----" + mReceiver)
            // LocalBroadcastManager delivers only broadcasts sent inside this process.
            LocalBroadcastManager.getInstance(context).registerReceiver(mReceiver!!, filter)
        }
    }

    /**
     * Handles four actions: scale readings, found scales, peel events and connection state, each
     * forwarded to the view.
     */
    private fun initDataReceiver() {
        mReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                when (intent.action) {
                    "com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA" -> {
                        val mac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS")
                        val isPeel = intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_IS_WEIGHT_PEEL", false)
                        val weightG = intent.getDoubleExtra("com.dravanex.scale.constant.EXTRA_WEIGHT", 0.0)
                        val isNeg = intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_IS_WEIGHT_NEGATIVE", false)
                        // type marks the sign, 1 for a negative reading and 0 otherwise.
                        var type = 0
                        if (isNeg) {
                            type = 1
                        }
                        val isOver = intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_IS_WEIGHT_OVERLOAD", false)
                        val scanResult: ScanResult? =
                            intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_SCAN_RESULT_DATA")
                        val state =
                            intent.getIntExtra("com.dravanex.scale.constant.EXTRA_SCALE_VERSION", 0)
                        val isStandBy = intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_IS_STANDBY", false)
                        // standByTime is only a 0/1 copy of the standby flag, not a duration.
                        var standByTime = 0
                        if (isStandBy) {
                            standByTime = 1
                        }

                        val curUnitRatio = intent.getIntExtra("com.dravanex.scale.constant.EXTRA_CUR_UNIT_RATIO", 0)
                        val ratio =
                            intent.getDoubleExtra("com.dravanex.scale.constant.EXTRA_WEIGHTRADIO", 1.0)
                        // After NumberUtils.format, a ratio equal to 0.1 gives precision 1; 1.0 or
                        // any other value leaves precision at 0.
                        val weightRatio = NumberUtils.format(ratio.toFloat()).toDouble()
                        var precision = 0
                        if (weightRatio == 1.0) {
                            precision = 0
                        } else if (weightRatio == 0.1) {
                            precision = 1
                        }
                        var isSteady = intent.getBooleanExtra("com.dravanex.scale.constant.EXTRA_IS_STEADY", false)
                        var scaleSteady = 0
                        if (isSteady) {
                            scaleSteady = 1
                        }

                        val h5ScaleDataBean = H5ScaleDataBean()
                        h5ScaleDataBean.weight = weightG
                        // The weight value is passed on unchanged, and the unit string comes from
                        // UnitUtils' current unit, which the initData listener updates.
                        h5ScaleDataBean.weightUnit = UnitUtils.currentUnitString(context)
                        h5ScaleDataBean.type = type
                        h5ScaleDataBean.isOverWeight = isOver
                        h5ScaleDataBean.isSteady = scaleSteady
                        h5ScaleDataBean.precision = precision
                        h5ScaleDataBean.standByTime = standByTime
                        h5ScaleDataBean.fixed = curUnitRatio

                        QNLoggerUtils.d(javaClass.simpleName,"${h5ScaleDataBean.toString()}----$mac")
                        val h5DeviceInfoBean = H5DeviceInfoBean()

                        // Device info is filled only on readings that arrive before info has been
                        // sent and that carry a mac; otherwise the view gets an empty
                        // H5DeviceInfoBean and a null useBleFoodScale.
                        var useBleFoodScale: Boolean? = null
                        if (!getHasSendDeviceInfoToH5() && mac != null) {
                            h5DeviceInfoBean.mac = mac
                            h5DeviceInfoBean.firmwareVersion = state.toString()
                            val model = ScaleBleUtils.decodeInternalModel(scanResult)
                            h5DeviceInfoBean.deviceModel = model
                            // A missing scan result or local name gives an empty scale name rather
                            // than null.
                            val deviceName =
                                if (scanResult == null) "" else (scanResult.getLocalName()
                                    ?: "")
                            h5DeviceInfoBean.scaleName = deviceName
                            //判断是否为蓝牙食物秤
                            useBleFoodScale = ScaleType.SCALE_BLE_FOODIET == ScaleBleUtils.checkScaleType(scanResult)
                        }
                        // Readings reach the view every time; only the device info part is limited
                        // to once per connection.
                        view?.onReceiverData(h5ScaleDataBean, h5DeviceInfoBean, useBleFoodScale)

                    }
                    "com.dravanex.scale.constant.BROADCAST_FOOD_GET_SCALE" -> {
                        val scanResult: ScanResult? =
                            intent.getParcelableExtra("com.dravanex.scale.constant.EXTRA_SCAN_RESULT_DATA")
                        // A broadcast without scan result data is dropped.
                        if (scanResult != null) {
                            view?.onScanDevice(scanResult)
                        }
                    }
                    "com.dravanex.scale.constant.BROADCAST_FOODIET_BLE_PEEL" -> {
                        view?.onGetDecodeType("onPeeled")
                    }
                    "com.dravanex.ble.BROADCAST_CONNECTION_STATE" -> {
                        val connectionState =
                            intent.getIntExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", 0)
                        // 0, which is also the default when the extra is missing, is handled as a
                        // disconnect and then reported to H5 as "disconnected"; 1 is reported as
                        // "connected"; 2 only updates the view, with no H5 event; other values are
                        // ignored.
                        when (connectionState) {
                            0 -> {
                                view?.onDisconnected()
                                view?.onGetDecodeType("disconnected")
                            }
                            2 -> view?.onConnecting()
                            1 -> {
                                view?.onConnected()
                                view?.onGetDecodeType("connected")
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * With a null context it returns at once and leaves the receiver registered and mReceiver set.
     */
    fun unRegisterReceiver() {
        val context = this.context ?: return
        if (mReceiver != null) {
            QNLoggerUtils.d("dev","我被注销了：" + context.javaClass.simpleName + "----" + mReceiver)
            LocalBroadcastManager.getInstance(context).unregisterReceiver(mReceiver!!)
            mReceiver = null
            // The disconnect that stopping causes can no longer be received, so it is taken here
            // (without the rescan of onDisconnected).
            if (isFoodScaleConnect) {
                isFoodScaleConnect = false
                hasSendDeviceInfoToH5 = false
                isNowBleFoodScale = false
                view?.onGetDecodeType("disconnected")
            }
        }
    }
}
