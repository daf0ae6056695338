/*
 * Connects a web page to native Bluetooth kitchen-scale measurement. The page first registers its
 * event callbacks, then asks for operations, which go to a lazily built presenter. The presenter
 * drives scanning and connection and calls back into the MeasureView overrides here, which turn
 * state and readings into JSON and push them to the stored callbacks. All events go through four
 * nullable callback fields. Events sent before registration, or after unregistration, are dropped
 * without error.
 */
package com.dravanex.taste.jsbridge.module

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.provider.Settings

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.dravanex.jsbridge.error.H5ErrorCodeManager
import com.dravanex.qnble.scanner.ScanResult
import com.dravanex.qnble.utils.BleUtils
import com.dravanex.scale.measure.ble.ScaleFoodietManager
import com.dravanex.scale.measure.broadcast.ScaleFoodBroadcastService
import com.dravanex.taste.jsbridge.bean.H5DeviceInfoBean
import com.dravanex.taste.jsbridge.bean.H5ScaleDataBean
import com.dravanex.taste.jsbridge.bean.H5StateBean
import com.dravanex.taste.jsbridge.mvp.presenter.MeasurePresenterImpl
import com.yolanda.health.qingniuplus.base.net.subscribers.DefaultSingleSubscriber
import com.yolanda.jsbridgelib.base.BaseJsModule
import com.yolanda.jsbridgelib.jsbridge.module.JBCallback
import com.yolanda.jsbridgelib.jsbridge.module.JBMap
import com.yolanda.jsbridgelib.jsbridge.module.JSBridgeMethod
import com.yolanda.kitchen.measure.mvp.view.MeasureView
import com.yolanda.kitchen.util.permission.PermissionTools

/**
 * 物体模块（测量模块）
 *
 */
class MeasureModule : BaseJsModule(), MeasureView {

    /**
     * Read at each use, since mContext is set after the module is constructed.
     */
    override fun getCtx(): Context = mContext

    /**
     * Casts once on first access and then keeps the result, so mContext must be an Activity by
     * then; any other Context throws ClassCastException at that first use.
     */
    private val mActivity: Activity by lazy {
        mContext as Activity
    }

    /**
     * One Gson instance is shared by every state and reading sent to the page.
     */
    private val mGson: Gson by lazy {
        Gson()
    }

    //蓝牙广播注册移交到Presenter中进行

    private val mMeasurePresenter: MeasurePresenterImpl by lazy {
        // Built on first access with this module as its view, so its events return through the
        // MeasureView overrides below.
        MeasurePresenterImpl(this)
    }

    /**
     * These stay null until registerBleScaleEventListener runs, and every sender calls them
     * through ?.apply.
     */
    var mOnBleStatusChangeCallback: JBCallback? = null
    var mOnGetScaleDataCallback: JBCallback? = null
    var mGetDeviceStatusOTypeCallback: JBCallback? = null //外接秤设备OType
    var mOnConnectedDeviceDetailCallback: JBCallback? = null

    /**
     * 初始化回调，包括蓝牙状态的变化，实时秤数
     */
    @JSBridgeMethod
    fun registerBleScaleEventListener(jbMap: JBMap, resolve: JBCallback, reject: JBCallback) {
        try {
            val onBleStatusChange = jbMap.getCallback("onBleStatusChange")
            val onScaleData = jbMap.getCallback("onGetScaleData")
            val deviceStatusOType = jbMap.getCallback("onGetDeviceStatusType")
            val onConnectedDeviceDetail = jbMap.getCallback("onConnectedDeviceDetail")
            mOnBleStatusChangeCallback = onBleStatusChange
            mOnGetScaleDataCallback = onScaleData
            mGetDeviceStatusOTypeCallback = deviceStatusOType
            mOnConnectedDeviceDetailCallback = onConnectedDeviceDetail
            // After the success response, the current Bluetooth state is pushed at once, so the
            // page gets an initial status without waiting for a change.
            responseSuccess(resolve)
            onBluetoothState(BleUtils.isEnable(mContext))
        } catch (e: Exception) {
            responseError(resolve, H5ErrorCodeManager.impl.ERROR_ARGUMENT_ILLEGAL)
        }
    }

    @JSBridgeMethod
    fun doBleOperation(jbMap: JBMap, resolve: JBCallback, reject: JBCallback) {
        try {
            val type = jbMap.getString("type")
            // mHasInit keeps initData from running again on later operations.
            if (!mMeasurePresenter.mHasInit) {
                mMeasurePresenter.initData(true)
            }
            mMeasurePresenter.doBleOperation(type)
            responseSuccess(resolve)
        } catch (e: Exception) {
            responseError(resolve, H5ErrorCodeManager.impl.ERROR_ARGUMENT_ILLEGAL)
        }
    }

    @JSBridgeMethod
    fun unregisterBleScaleEventListener(jbMap: JBMap, resolve: JBCallback, reject: JBCallback) {
        try {
            // Clearing the fields is enough to stop deliveries, because every sender checks for
            // null before calling.
            mOnBleStatusChangeCallback = null
            mOnGetScaleDataCallback = null
            mGetDeviceStatusOTypeCallback = null
            mOnConnectedDeviceDetailCallback = null
            responseSuccess(resolve)
        } catch (e: Exception) {
            responseError(resolve, H5ErrorCodeManager.impl.ERROR_ARGUMENT_ILLEGAL)
        }
    }

    /**
     * 将解码数据写入秤
     */
    @JSBridgeMethod
    fun writeDecodeToScale(jbMap: JBMap, resolve: JBCallback, reject: JBCallback) {
        try {
            val type = jbMap.getString("type")
            val data = jbMap.getString("data")
            // A missing type or data arrives at the presenter as an empty string, not null.
            mMeasurePresenter.onWriteDecodeToScale(type ?: "", data ?: "")
            responseSuccess(resolve)
        } catch (e: Exception) {
            responseError(resolve, H5ErrorCodeManager.impl.ERROR_ARGUMENT_ILLEGAL)
        }
    }


    /************************ 接口实现方法 ***************************/

    override fun requestLocationPermission() {
        // Asks for coarse and fine location together, and on completion sends the state again so
        // the page sees the new permission flag.
        PermissionTools.requestPermissions(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION).subscribe(object : DefaultSingleSubscriber<Boolean>() {
            override fun onComplete() {
                onBluetoothState(BleUtils.isEnable(getCtx()))
            }
        })
    }

    override fun openBluetooth() {
        // Opens the system Bluetooth settings screen; Bluetooth is not switched on in code.
        val intent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        mActivity.startActivity(intent)
    }

    override fun openLocationService() {
        val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        mActivity.startActivity(intent)
    }

    override fun onBluetoothState(state: Boolean) {
        try {
            // Location permission counts as granted only when both fine and coarse are granted;
            // one without the other is reported as 0.
            val basePermission = PermissionTools.isGranted(mActivity, Manifest.permission.ACCESS_FINE_LOCATION)
                    && PermissionTools.isGranted(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION)
            val stateBean = H5StateBean()
            stateBean.setBluetoothEnable(if (state) 1 else 0)
            // The Bluetooth permission flag is always sent as 1. For example, Bluetooth on, both
            // location permissions granted and location services off gives 1, 1, 1, 0.
            stateBean.setBluetoothPermission(1)
            stateBean.setLocationPermission(if (basePermission) 1 else 0)
            stateBean.setLocationServiceEnable(if (BleUtils.isLocationOpen(mActivity)) 1 else 0)
            mOnBleStatusChangeCallback?.apply(mGson.toJson(stateBean))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The status goes out first, then the receiver is registered before the scan starts, so
     * broadcasts from the scan are not missed.
     */
    override fun startScanScale() {
        onBluetoothState(BleUtils.isEnable(mActivity))
        mMeasurePresenter.registerReceiver()
        ScaleFoodBroadcastService.startFoodScan(mActivity, false)
    }

    /**
     * Undoes startScanScale in reverse order, and also drops any connection in progress.
     */
    override fun stopScanScale() {
        mMeasurePresenter.unRegisterReceiver()
        ScaleFoodBroadcastService.stopFoodScan(mActivity)
        ScaleFoodietManager.getInstance(mActivity).stopConnect()
    }

    override fun onScanDevice(scanResult: ScanResult) {
        mMeasurePresenter.onScanDevice(scanResult)
    }

    override fun onConnected() {
        mMeasurePresenter.onConnected()
    }

    override fun onConnecting() {
        mMeasurePresenter.onConnecting()
    }

    override fun onDisconnected() {
        mMeasurePresenter.onDisconnected()
    }

    override fun onRelease() {
        mMeasurePresenter.detachView()
    }

    /**
     * The reading goes to the page as JSON, and device details go through the presenter using the
     * detail callback, which may be null.
     */
    override fun onReceiverData(data: H5ScaleDataBean, info: H5DeviceInfoBean, isBleScale: Boolean?) {
        mOnGetScaleDataCallback?.apply(mGson.toJson(data))
        mMeasurePresenter.sendDeviceInfoToH5(info, mOnConnectedDeviceDetailCallback, isBleScale)
    }

    override fun onGetDecodeType(status: String) {
        val jsonStatus = JsonObject().apply {
            addProperty("status", status)
        }
        // The page receives an object shaped like {"status": status}.
        mGetDeviceStatusOTypeCallback?.apply(jsonStatus)
    }
}
