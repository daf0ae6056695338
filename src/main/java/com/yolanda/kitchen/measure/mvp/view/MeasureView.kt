/*
 * Declares the callbacks a view implements to scan for scales, prompt for Bluetooth, location
 * service and location permission, follow connection state, and receive decoded readings with
 * device info. mContext is routed through getCtx(), so implementers supply only getCtx().
 */
package com.yolanda.kitchen.measure.mvp.view

import android.content.Context
import com.dravanex.qnble.scanner.ScanResult
import com.dravanex.taste.jsbridge.bean.H5DeviceInfoBean
import com.dravanex.taste.jsbridge.bean.H5ScaleDataBean
import com.dravanex.taste.mvp.base.BaseView

/**
 * 设备测量相关
 */
interface MeasureView : BaseView {

    fun getCtx(): Context

    override val mContext: Context
        get() = getCtx()

    fun stopScanScale()

    fun onScanDevice(scanResult: ScanResult)

    fun openBluetooth()

    fun openLocationService()

    fun requestLocationPermission()

    fun startScanScale()

    fun onBluetoothState(state: Boolean)

    fun onConnecting()

    fun onConnected()

    fun onDisconnected()

    /**
     * isBleScale is nullable, so implementations must handle a null flag.
     */
    fun onReceiverData(
        data: H5ScaleDataBean,
        info: H5DeviceInfoBean,
        isBleScale: Boolean?
    )

    fun onGetDecodeType(status: String)


}
