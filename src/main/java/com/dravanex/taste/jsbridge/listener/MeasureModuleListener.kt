package com.dravanex.taste.jsbridge.listener

import com.yolanda.jsbridgelib.jsbridge.module.JBCallback

import io.reactivex.Observable

/**
 * MeasureModule的相关操作监听接口
 */
interface MeasureModuleListener {

    /**
     * 注册监听
     */
    fun onRegisterBleScaleEventListener(onBleStatusChangeCallback: JBCallback,
                                        onGetScaleDataCallback: JBCallback,
                                        onGetDeviceStatusTypeCallback: JBCallback,
                                        onConnectedDeviceDetailCallback: JBCallback)

    /**
     *
     * @param data 传入的decode数据
     */
    fun onWriteDecodeToScale(type: String, data: String)

    /**
     * 执行BLE相关操作
     */
    fun onDoBleOperation(type: String)

    /**
     * 定位权限
     */
    fun onLocationPermission(): Observable<Boolean>

    /**
     * 拍照权限
     */
    fun onCameraPermission(): Observable<Boolean>

    /**
     * 相册权限
     */
    fun onAlbumPermission(): Observable<Boolean>

    /**
     * 录音权限
     */
    fun onRecordPermission(): Observable<Boolean>

    /**
     * 取消注册监听
     */
    fun onUnRegisterBleScaleEventListener()
}
