package com.yolanda.kitchen.measure.mvp.view

import android.content.Context
import com.dravanex.qnble.scanner.ScanResult
import com.dravanex.taste.jsbridge.bean.H5DeviceInfoBean
import com.dravanex.taste.jsbridge.bean.H5ScaleDataBean

/**
 * 设备测量相关
 */
interface MeasureView {

    fun getCtx(): Context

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
     * isBleScale is nullable, so implementers must handle null as well as true and false when
     * deciding the scale kind.
     */
    fun onReceiverData(
        data: H5ScaleDataBean,
        info: H5DeviceInfoBean,
        isBleScale: Boolean?
    )

    fun onGetDecodeType(status: String)


}
