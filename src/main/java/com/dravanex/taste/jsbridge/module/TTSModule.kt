/*
 * Links a web page to the device's speech features: the page starts or stops voice recognition and
 * speech output through bridge methods. It learns about results through callbacks it registers.
 * Recognized text and speaking-state changes arrive as EventBus messages on the main thread.
 * Recognized text is first checked by a page-side JS function, and only accepted text reaches the
 * content callback. The module subscribes to EventBus when constructed and unsubscribes in
 * onRelease. The speech controller is built lazily from mContext on first use.
 */
package com.dravanex.taste.jsbridge.module

import android.app.Activity
import com.google.gson.JsonObject
import com.dravanex.jsbridge.error.H5ErrorCodeManager
import com.dravanex.taste.eventbus.BusMsgModel
import com.dravanex.taste.log.LogInterceptor
import com.dravanex.taste.speech.controller.SpeechController
import com.dravanex.taste.speech.controller.SpeechControllerFactory
import com.yolanda.jsbridgelib.base.BaseJsModule
import com.yolanda.jsbridgelib.jsbridge.module.JBCallback
import com.yolanda.jsbridgelib.jsbridge.module.JBMap
import com.yolanda.jsbridgelib.jsbridge.module.JSBridgeMethod
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

internal class TTSModule : BaseJsModule() {

    /**
     * Each listener slot holds one callback, and registering again replaces the previous one.
     */
    private var mVoiceInteractionBroadcastCallBack: JBCallback? = null
    private var mVoiceInteractionContentCallback: JBCallback? = null
    private val mSpeechController: SpeechController by lazy {
        SpeechControllerFactory.getSpeechController(mContext)
    }

    /**
     * Asks the page's handleVoiceInteractionContentInclude whether it wants this text and calls
     * method only when the returned JSON has isInclude equal to 1. For example, {"isInclude":0} or
     * an unparsable or null result drops the text silently.
     */
    private fun checkIsInclude(content: String, method: (data: String) -> Unit) {
        // Posting puts evaluateJavascript on the WebView's thread whatever thread the caller is
        // on.
        webView!!.post {
            // Pass the content as a quoted JS string literal so quotes in it cannot break the script
            val js = "javascript:handleVoiceInteractionContentInclude(${JSONObject.quote(content)})"
            webView!!.evaluateJavascript(js) { value: String? ->
                if (value == null) return@evaluateJavascript
                try {
                    LogInterceptor.logAndWirteVoice("handleVoiceInteractionContentInclude返回值 $value")
                    if (JSONObject(value).getInt("isInclude") == 1) {
                        method.invoke(content)
                    }
                } catch (e: Exception) {
                    // Ignore
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFetchBusMsg(event: BusMsgModel<*>) {
        if (event.action == "ACTION_VOIVE_RECOGNIZE_CONTENT") {
            // Returning early skips the round trip into page JS when nobody is listening for
            // recognized text.
            if (mVoiceInteractionContentCallback == null) return
            checkIsInclude(event.t as String) {
                LogInterceptor.logAndWirteVoice("语音识别内容: ${event.t}")
                val response = JsonObject()
                response.addProperty(CONTENT, it)
                mVoiceInteractionContentCallback?.apply(response)
            }
        } else if (event.action == "ACTION_TTS_SPEAK_STATE") {
            if (mVoiceInteractionBroadcastCallBack == null) return
            val data = event.t
            // Only String payloads are forwarded; any other payload type for this action is
            // ignored.
            if (data is String) {
                LogInterceptor.logAndWirteVoice("语音播报状态: ${event.t}")
                val response = JsonObject()
                response.addProperty(STATUS, data)
                mVoiceInteractionBroadcastCallBack?.apply(response)
            }
        }
    }

    /**
     * Registering here means the module receives bus messages from construction until onRelease
     * runs.
     */
    init {
        EventBus.getDefault().register(this)
    }

    override fun onRelease() {
        // Guarding with isRegistered keeps a second release call from unregistering twice.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    @JSBridgeMethod
    fun setVoiceInteractionBroadcastListener(params: JBMap, resolve: JBCallback, reject: JBCallback) {
        try {
            mVoiceInteractionBroadcastCallBack = params.getCallback(CALLBACK)
            responseSuccess(resolve)
        } catch (e: Exception) {
            responseError(resolve, H5ErrorCodeManager.impl.ERROR_ARGUMENT_ILLEGAL)
        }
    }

    @JSBridgeMethod
    fun setVoiceInteractionContentListener(params: JBMap, resolve: JBCallback, reject: JBCallback) {
        try {
            mVoiceInteractionContentCallback = params.getCallback(CALLBACK)
            responseSuccess(resolve)
        } catch (e: Exception) {
            responseError(resolve, H5ErrorCodeManager.impl.ERROR_ARGUMENT_ILLEGAL)
        }
    }

    @JSBridgeMethod
    fun voiceInteractionBroadcast(params: JBMap, resolve: JBCallback, reject: JBCallback) {
        try {
            val content = params.getString(CONTENT) ?: ""
            // A missing content field becomes "", so absent and empty text are both rejected
            // before anything is spoken.
            if (content.isEmpty()) {
                responseError(resolve, H5ErrorCodeManager.impl.ERROR_ARGUMENT_ILLEGAL)
            } else {
                LogInterceptor.logAndWirteVoice("语音播报内容: $content")
                mSpeechController.read(mContext, content)
                responseSuccess(resolve)
            }
        } catch (e: Exception) {
            responseError(resolve, H5ErrorCodeManager.impl.ERROR_ARGUMENT_ILLEGAL)
        }
    }

    @JSBridgeMethod
    fun voiceInteractionStatusChange(params: JBMap, resolve: JBCallback, reject: JBCallback) {
        try {
            val status = params.getString(STATUS) ?: ""
            if (status.isEmpty()) {
                responseError(reject, H5ErrorCodeManager.impl.ERROR_ARGUMENT_ILLEGAL)
            } else {
                // Only the exact value "on" starts recognition; any other non-empty value, such as
                // "off", stops it.
                if (status == STATUS_ON) {
                    LogInterceptor.logAndWirteVoice("尝试开始语音识别")
                    // If mContext is not an Activity, the cast throws and the catch below answers
                    // with an illegal-argument error.
                    mSpeechController.startRecognizeVoice(mContext as Activity)
                } else {
                    LogInterceptor.logAndWirteVoice("尝试停止语音识别")
                    mSpeechController.releaseVoiceRecognizer(false)
                }
                responseSuccess(resolve)
            }
        } catch (e: Exception) {
            responseError(reject, H5ErrorCodeManager.impl.ERROR_ARGUMENT_ILLEGAL)
        }
    }

    @JSBridgeMethod
    fun stopVoiceInteractionBroadcast(params: JBMap, resolve: JBCallback, reject: JBCallback) {
        try {
            // Stops speech output regardless of parameters, so it needs no arguments from the
            // page.
            mSpeechController.releaseVoiceSpeaker()
            responseSuccess(resolve)
        } catch (e: Exception) {
            responseError(resolve, H5ErrorCodeManager.impl.ERROR_ARGUMENT_ILLEGAL)
        }
    }

    companion object {
        private const val CONTENT = "content"
        private const val STATUS = "status"
        private const val CALLBACK = "callback"
        private const val STATUS_ON = "on"
    }
}
