/*
 * Exposes measurement functions to the H5 page through the JS bridge. Each bridge method reads its
 * arguments from the JBMap, forwards work to the MeasureModuleListener, and answers through
 * resolve: success with an optional {"status": 1 or 0} object, failure with
 * ERROR_ARGUMENT_ILLEGAL. getDeviceStatus dispatches on a type string: some checks answer at once
 * from BleUtils or system checks, while permission checks subscribe to the listener's Boolean
 * streams and answer later, once a value or an error arrives.
 */
package com.yolanda.kitchen.h5.module

import com.yolanda.jsbridgelib.jsbridge.module.JBCallback
import com.yolanda.jsbridgelib.jsbridge.module.JBMap
import com.yolanda.jsbridgelib.jsbridge.module.JSBridgeMethod
import com.yolanda.jsbridgelib.jsbridge.module.JsStaticModule
import com.google.gson.JsonObject
import com.dravanex.jsbridge.error.H5ErrorCodeManager
import com.dravanex.qnble.utils.BleUtils
import com.dravanex.taste.application.BaseApplication
import com.dravanex.taste.jsbridge.listener.MeasureModuleListener
import com.dravanex.taste.speech.controller.SpeechControllerFactory
import com.dravanex.taste.util.SystemUtil

import io.reactivex.functions.Consumer

/**
 * 与测量相关的js-module
 */
class MeasureModule(private val mMeasureModuleListener: MeasureModuleListener) : JsStaticModule() {


    /**
     * The four callbacks are handed to the listener together and later carry Bluetooth state,
     * weighing data, device status and device details back to the page. Any exception while
     * reading or registering them answers with ERROR_ARGUMENT_ILLEGAL.
     */
    @JSBridgeMethod
    fun registerBleScaleEventListener(jbMap: JBMap, resolve: JBCallback, reject: JBCallback) {
        try {
            //注册蓝牙状态监听
            val onBleStatusChange = jbMap.getCallback("onBleStatusChange")
            //注册称重数据监听
            val onGetScaleData = jbMap.getCallback("onGetScaleData")
            //注册设备状态监听
            val onGetDeviceStatusType = jbMap.getCallback("onGetDeviceStatusType")
            //注册设备详情监听
            val onConnectedDeviceDetail = jbMap.getCallback("onConnectedDeviceDetail")

            mMeasureModuleListener.onRegisterBleScaleEventListener(onBleStatusChange,
                    onGetScaleData, onGetDeviceStatusType, onConnectedDeviceDetail)
            responseOK(resolve)
        } catch (e: Exception) {
            responseError(resolve, H5ErrorCodeManager.getImpl().ERROR_ARGUMENT_ILLEGAL)
        }

    }

    @JSBridgeMethod
    fun unregisterBleScaleEventListener(jbMap: JBMap, resolve: JBCallback, reject: JBCallback) {
        try {
            // No arguments are read; releasing the callbacks is left entirely to the listener.
            mMeasureModuleListener.onUnRegisterBleScaleEventListener()
            responseOK(resolve)
        } catch (e: Exception) {
            responseError(resolve, H5ErrorCodeManager.getImpl().ERROR_ARGUMENT_ILLEGAL)
        }

    }

    @JSBridgeMethod
    fun writeDecodeToScale(jbMap: JBMap, resolve: JBCallback, reject: JBCallback) {
        try {
            // A missing type or data becomes an empty string, so the listener never receives null
            // from here.
            val type = jbMap.getString("type") ?: ""
            val data = jbMap.getString("data") ?: ""
            mMeasureModuleListener.onWriteDecodeToScale(type, data)
            responseOK(resolve)
        } catch (e: Exception) {
            responseError(resolve, H5ErrorCodeManager.getImpl().ERROR_ARGUMENT_ILLEGAL)
        }

    }

    @JSBridgeMethod
    fun getDeviceStatus(jbMap: JBMap, resolve: JBCallback, reject: JBCallback) {
        try {
            val type = jbMap.getString("type") ?: ""
            // A missing type reads as "" and falls to the else branch, which answers {"status":0},
            // as does any unknown name.
            when (type) {
                "bluetooth" -> doBleCheck(resolve)
                "microphone" -> {
                    val jsonObject = JsonObject()
                    // The microphone always reports 1; no permission is checked.
                    jsonObject.addProperty("status", 1)
                    responseOK(resolve, jsonObject)
                }
                "speechRecognition" -> doRecordCheck(resolve)
                "supportSpeechRecognition" -> {
                    //判断手机是否支持语音功能
                    val isSupportSpeech = SystemUtil.isHuaWei() or (SystemUtil.isXiaoMi() && SpeechControllerFactory.checkNativeSpeakerAvailable() && SpeechControllerFactory.checkNativeRecognizerAvailable(BaseApplication.getInstance()!!))
                    val jsonObject = JsonObject()
                    jsonObject.addProperty("status", if (isSupportSpeech) 1 else 0)
                    responseOK(resolve, jsonObject)
                }
                "camera" -> doCameraCheck(resolve)
                "location_permission" -> doLocationPermission(resolve, reject)
                "location_service" -> doLocationServiceCheck(resolve)
                "album" -> doAlbumCheck(resolve)
                else -> {
                    val jsonObject = JsonObject()
                    jsonObject.addProperty("status", 0)
                    responseOK(resolve, jsonObject)
                }
            }
        } catch (e: Exception) {
            responseError(resolve, H5ErrorCodeManager.getImpl().ERROR_ARGUMENT_ILLEGAL)
        }

    }

    @JSBridgeMethod
    fun doBleOperation(jbMap: JBMap, resolve: JBCallback, reject: JBCallback) {
        try {
            // Unlike writeDecodeToScale, the type is passed on as read, with no default for a
            // missing value.
            val operationType = jbMap.getString("type")
            mMeasureModuleListener.onDoBleOperation(operationType)
            // resolve is answered as soon as the listener returns; the operation's own outcome is
            // not reported here.
            responseOK(resolve)
        } catch (e: Exception) {
            responseError(resolve, H5ErrorCodeManager.getImpl().ERROR_ARGUMENT_ILLEGAL)
        }

    }

    private fun doBleCheck(resolve: JBCallback) {
        // Synchronous: reads the Bluetooth state via BleUtils with the module's context and
        // answers at once with 1 or 0.
        val enable = BleUtils.isEnable(context)
        val mJsonObject = JsonObject()
        mJsonObject.addProperty("status", if (enable) 1 else 0)
        responseOK(resolve, mJsonObject)
    }

    private fun doLocationServiceCheck(resolve: JBCallback) {
        val locationOpen = BleUtils.isLocationOpen(context)
        val mJsonObject = JsonObject()
        mJsonObject.addProperty("status", if (locationOpen) 1 else 0)
        responseOK(resolve, mJsonObject)
    }

    private fun doAlbumCheck(resolve: JBCallback) {
        // A true value answers status 1 and false answers 0; an error answers
        // ERROR_ARGUMENT_ILLEGAL through resolve. Because the answer comes from the subscription,
        // getDeviceStatus can return before the page is resolved.
        mMeasureModuleListener.onAlbumPermission().subscribe(Consumer<Boolean> { granted ->
            val objectReturn = JsonObject()
            objectReturn.addProperty("status", if (granted) 1 else 0)
            responseOK(resolve, objectReturn)
        }, Consumer<Throwable> { responseError(resolve, H5ErrorCodeManager.getImpl().ERROR_ARGUMENT_ILLEGAL) })
    }

    private fun doCameraCheck(resolve: JBCallback) {
        // Same pattern as the album check, driven by the listener's camera permission stream.
        mMeasureModuleListener.onCameraPermission().subscribe(Consumer<Boolean> { granted ->
            val objectReturn = JsonObject()
            objectReturn.addProperty("status", if (granted) 1 else 0)
            responseOK(resolve, objectReturn)
        }, Consumer<Throwable> { responseError(resolve, H5ErrorCodeManager.getImpl().ERROR_ARGUMENT_ILLEGAL) })
    }

    /**
     * Both the result and any error go through resolve; the reject argument is not used.
     */
    private fun doLocationPermission(resolve: JBCallback, reject: JBCallback) {
        mMeasureModuleListener.onLocationPermission().subscribe(Consumer<Boolean> { granted ->
            val jsonObject = JsonObject()
            jsonObject.addProperty("status", if (granted) 1 else 0)
            responseOK(resolve, jsonObject)
        }, Consumer<Throwable> { responseError(resolve, H5ErrorCodeManager.getImpl().ERROR_ARGUMENT_ILLEGAL) })
    }

    private fun doRecordCheck(resolve: JBCallback) {
        // Backs the "speechRecognition" status by asking the listener for record permission;
        // device support for recognition is the separate "supportSpeechRecognition" check.
        mMeasureModuleListener.onRecordPermission().subscribe(Consumer<Boolean> { granted ->
            val objectReturn = JsonObject()
            objectReturn.addProperty("status", if (granted) 1 else 0)
            responseOK(resolve, objectReturn)
        }, Consumer<Throwable> { responseError(resolve, H5ErrorCodeManager.getImpl().ERROR_ARGUMENT_ILLEGAL) })
    }

}
