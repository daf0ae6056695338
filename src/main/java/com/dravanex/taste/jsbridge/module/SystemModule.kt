/*
 * Exposes native Android features to a web page through a JS bridge: each annotated method gets
 * the page's arguments as a JBMap and answers through the resolve or reject callback, using
 * responseOK, responseError and context inherited from JsStaticModule. Most methods check a
 * required string, then hand the work to the Html5Listener given to the constructor, which does
 * the screen, upload, sharing and voice work. A few call libraries directly: SecVerify,
 * MediaPlayer, Vibrator and MobclickAgent. Each body has a try/catch that turns any exception into
 * ERROR_ARGUMENT_ILLEGAL. Methods that pass resolve or reject on to the listener leave the final
 * answer to it.
 */
package com.dravanex.taste.jsbridge.module

import android.content.Context
import android.media.MediaPlayer
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.TextUtils

import com.yolanda.jsbridgelib.jsbridge.module.JBCallback
import com.yolanda.jsbridgelib.jsbridge.module.JBMap
import com.yolanda.jsbridgelib.jsbridge.module.JSBridgeMethod
import com.yolanda.jsbridgelib.jsbridge.module.JsStaticModule
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.mob.MobSDK
import com.mob.secverify.OperationCallback
import com.mob.secverify.SecVerify
import com.mob.secverify.common.exception.VerifyException
import com.dravanex.jsbridge.error.H5ErrorCodeManager
import com.dravanex.taste.application.BaseApplication
import com.dravanex.taste.jsbridge.listener.Html5Listener
import com.dravanex.taste.log.LogInterceptor
import com.dravanex.taste.util.OneClickLoginUtils
import com.umeng.analytics.MobclickAgent

import io.reactivex.functions.Consumer

/**
 * All work that needs the hosting screen goes through html5Listener; the module keeps no other
 * state.
 */
class SystemModule(private val html5Listener: Html5Listener) : JsStaticModule() {
    /**
     * Dispatches on the required "behavior" string; each branch talks to a different collaborator,
     * and only preRequest and encryptedPhone build their responses here.
     */
    @JSBridgeMethod
    fun getOneClickLogin(params: JBMap, resolve: JBCallback, reject: JBCallback) {
        try {
            val behavior = params.getString("behavior")
            if (TextUtils.isEmpty(behavior)) {
                responseError(reject, H5ErrorCodeManager.impl.ERROR_ARGUMENT_ILLEGAL)
                return
            }
            when (behavior) {
                "preRequest" -> {
                    val result = JsonObject()
                    // Records the privacy policy as granted before preVerify is called.
                    MobSDK.submitPolicyGrantResult(true, null)
                    // Both outcomes resolve and neither rejects, so a failed pre-check reaches the
                    // page as {"support":0} rather than as an error.
                    SecVerify.preVerify(object : OperationCallback<Void?>() {
                        override fun onComplete(data: Void?) {
                            result.addProperty("support", 1)
                            responseOK(resolve, result)
                        }

                        override fun onFailure(e: VerifyException?) {
                            result.addProperty("support", 0)
                            responseOK(resolve, result)
                        }
                    })
                }
                "token" -> {
                    // The listener receives both callbacks and decides itself when and how to
                    // answer.
                    html5Listener.onGetOneClickLoginToken(resolve, reject)
                }
                "navigateTo" -> {
                    // Only opens the authentication view; its outcome is not sent through this
                    // call's callbacks.
                    OneClickLoginUtils.showAuthenticationView()
                }
                "encryptedPhone" -> {
                    // A null observable is treated as a bad argument and rejected; otherwise the
                    // first emitted string is returned as {"phone": value}.
                    val phoneObservable = html5Listener.onGetOneClickLoginEncryptedPhone()
                    if (phoneObservable == null) {
                        responseError(reject, H5ErrorCodeManager.impl.ERROR_ARGUMENT_ILLEGAL)
                        return
                    } else {
                        // The returned Disposable is not kept, so the subscription lives until the
                        // observable completes or fails.
                        phoneObservable.subscribe(object : Consumer<String> {
                            @Throws(Exception::class)
                            override fun accept(encryptedPhone: String) {
                                val objectData = JsonObject()
                                objectData.addProperty("phone", encryptedPhone)
                                responseOK(resolve, objectData)
                            }
                        }, object : Consumer<Throwable?> {
                            @Throws(Exception::class)
                            override fun accept(throwable: Throwable?) {
                                responseError(reject, H5ErrorCodeManager.impl.ERROR_ARGUMENT_ILLEGAL)
                            }
                        })
                    }
                }
            }
        } catch (e: Exception) {
            responseError(reject, H5ErrorCodeManager.impl.ERROR_ARGUMENT_ILLEGAL)
        }
    }

    @JSBridgeMethod
    @Synchronized
    fun getThirdAuth(params: JBMap, resolve: JBCallback, reject: JBCallback) {
        // Errors here are delivered through resolve, not reject, as in most methods below, so the
        // page must inspect the resolved payload to tell failure from success.
        try {
            val thirdType = params.getString("thirdType")
            if (TextUtils.isEmpty(thirdType)) {
                responseError(resolve, H5ErrorCodeManager.impl.ERROR_ARGUMENT_ILLEGAL)
                return
            }
            // The listener gets both callbacks and answers itself.
            html5Listener.onGetThirdAuth(thirdType, resolve, reject)
        } catch (e: Exception) {
            responseError(resolve, H5ErrorCodeManager.impl.ERROR_ARGUMENT_ILLEGAL)
        }
    }

    @JSBridgeMethod
    fun nativeInitThirdSDK(params: JBMap, resolve: JBCallback, reject: JBCallback) {
        try {
            // setDataPoint later reads BaseApplication.hasInitSDK before it reports anything.
            BaseApplication.initThirdSDK()
            responseOK(resolve)
        } catch (e: Exception) {
            responseError(resolve, H5ErrorCodeManager.impl.ERROR_ARGUMENT_ILLEGAL)
        }
    }

    /**
     * Plays a bundled asset named name.suffix; for example, name "ding" with no suffix opens
     * "ding.wav", and a missing name with no suffix opens ".wav".
     */
    @JSBridgeMethod
    fun nativeRing(params: JBMap, resolve: JBCallback, reject: JBCallback) {
        try {
            var name = params.getString("name")
            if (name == null) {
                name = ""
            }
            var suffix = params.getString("suffix")
            if (suffix == null) {
                suffix = "wav"
            }
            name = "$name.$suffix"
            // openFd throws if the asset does not exist, which the catch turns into an error
            // response.
            val assetFileDescriptor = context.assets.openFd(name)
            val mp = MediaPlayer()
            mp.setDataSource(assetFileDescriptor.fileDescriptor, assetFileDescriptor.startOffset,
                    assetFileDescriptor.length)
            // The descriptor may be closed once setDataSource returns, because MediaPlayer keeps
            // its own reference.
            assetFileDescriptor.close()
            // Each call creates its own player and frees it when playback ends, so overlapping
            // rings do not share state.
            mp.setOnCompletionListener { it.release() }
            // prepare runs synchronously, so the response is sent only after playback has started.
            mp.prepare()
            mp.start()
            responseOK(resolve)
        } catch (e: Exception) {
            responseError(resolve, H5ErrorCodeManager.impl.ERROR_ARGUMENT_ILLEGAL)
        }
    }

    @JSBridgeMethod
    fun nativeScreenBrightHolder(params: JBMap, resolve: JBCallback, reject: JBCallback) {
        try {
            html5Listener.keepScreenOn()
            responseOK(resolve)
        } catch (e: Exception) {
            responseError(resolve, H5ErrorCodeManager.impl.ERROR_ARGUMENT_ILLEGAL)
        }
    }

    @JSBridgeMethod
    fun registerAppLifeCycleEvent(params: JBMap, resolve: JBCallback, reject: JBCallback) {
        try {
            // Both callbacks are passed to the listener as they are, even if the page supplied
            // only one.
            val onEnterForeground = params.getCallback("onEnterForeground")
            val onEnterBackground = params.getCallback("onEnterBackground")
            html5Listener.onRegisterAppLifeCycleEvent(onEnterForeground, onEnterBackground)
            responseOK(resolve)
        } catch (e: Exception) {
            responseError(resolve, H5ErrorCodeManager.impl.ERROR_ARGUMENT_ILLEGAL)
        }
    }

    @JSBridgeMethod
    fun registerPageLifeCycleEvent(params: JBMap, resolve: JBCallback, reject: JBCallback) {
        try {
            // The three page lifecycle callbacks are handed over together in one call.
            val onResume = params.getCallback("onResume")
            val onPause = params.getCallback("onPause")
            val onDestroy = params.getCallback("onDestroy")
            html5Listener.onRegisterPageLifeCycleEvent(onResume, onPause, onDestroy)
            responseOK(resolve)
        } catch (e: Exception) {
            responseError(resolve, H5ErrorCodeManager.impl.ERROR_ARGUMENT_ILLEGAL)
        }
    }

    @JSBridgeMethod
    fun requestAuth(params: JBMap, resolve: JBCallback, reject: JBCallback) {
        try {
            // A missing type is passed on as an empty string; the listener answers through
            // resolve.
            var requestType = params.getString("type")
            if (requestType == null) {
                requestType = ""
            }
            html5Listener.requestAuth(resolve, requestType)
        } catch (e: Exception) {
            responseError(resolve, H5ErrorCodeManager.impl.ERROR_ARGUMENT_ILLEGAL)
        }
    }

    @JSBridgeMethod
    fun setDataPoint(params: JBMap, resolve: JBCallback, reject: JBCallback) {
        // This guard sits outside the try, so it runs before any other step.
        if (!BaseApplication.hasInitSDK) {
            LogInterceptor.logAndWirteH5("未进行SDK初始化，不能上报数据埋点!")
            return
        }
        try {
            // The "key" value is reported as the MobclickAgent event id, using the application
            // instance as context.
            MobclickAgent.onEvent(BaseApplication.getInstance(), params.getString("key"))
            responseOK(resolve)
        } catch (e: Exception) {
            responseError(resolve, H5ErrorCodeManager.impl.ERROR_ARGUMENT_ILLEGAL)
        }
    }

    @JSBridgeMethod
    fun vibrate(params: JBMap, resolve: JBCallback, reject: JBCallback) {
        try {
            // A missing type becomes "", which matches no intensity and keeps the default.
            var type = params.getString("type")
            if (type == null) {
                type = ""
            }
            // The !! throws if there is no application instance, and the catch reports that as an
            // error.
            val vibrator = BaseApplication.getInstance()!!.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            // Vibration length in milliseconds by intensity; "light" and unknown types use the default
            var duration: Long = 20
            when (type) {
                "medium" -> duration = 40
                "heavy" -> duration = 80
            }
            // API 26 and later take a VibrationEffect, where 255 is the highest amplitude allowed;
            // older versions take only a duration. For example, "heavy" vibrates for 80 ms either
            // way.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(duration, 255))
            } else {
                vibrator.vibrate(duration)
            }
            responseOK(resolve)
        } catch (e: Exception) {
            responseError(resolve, H5ErrorCodeManager.impl.ERROR_ARGUMENT_ILLEGAL)
        }
    }

    @JSBridgeMethod
    fun voiceInteractionBroadcast(params: JBMap, resolve: JBCallback, reject: JBCallback) {
        try {
            // A missing content is mapped to "" so that null and empty get the same error path.
            var content = params.getString("content")
            if (content == null) {
                content = ""
            }
            if (content.isEmpty()) {
                responseError(resolve, H5ErrorCodeManager.impl.ERROR_ARGUMENT_ILLEGAL)
            } else {
                html5Listener.voiceInteractionBroadcast(content)
                responseOK(resolve)
            }
        } catch (e: Exception) {
            responseError(resolve, H5ErrorCodeManager.impl.ERROR_ARGUMENT_ILLEGAL)
        }
    }

    @JSBridgeMethod
    fun voiceInteractionStatusChange(params: JBMap, resolve: JBCallback, reject: JBCallback) {
        try {
            // Only the exact string "on" turns voice interaction on; any other non-empty value
            // such as "ON" or "off" turns it off.
            var status = params.getString("status")
            if (status == null) {
                status = ""
            }
            if (status.isEmpty()) {
                responseError(resolve, H5ErrorCodeManager.impl.ERROR_ARGUMENT_ILLEGAL)
            } else {
                html5Listener.changeVoiceInteractionStatus(status == "on")
                responseOK(resolve)
            }
        } catch (e: Exception) {
            responseError(resolve, H5ErrorCodeManager.impl.ERROR_ARGUMENT_ILLEGAL)
        }
    }

    @JSBridgeMethod
    fun setVoiceInteractionBroadcastListener(params: JBMap, resolve: JBCallback, reject: JBCallback) {
        try {
            // Registers one callback; how repeat registrations replace each other is up to the
            // listener.
            val callback = params.getCallback("callback")
            html5Listener.onRegisterVoiceInteractionBroadcastListener(callback)
            responseOK(resolve)
        } catch (e: Exception) {
            responseError(resolve, H5ErrorCodeManager.impl.ERROR_ARGUMENT_ILLEGAL)
        }
    }

    @JSBridgeMethod
    fun setVoiceInteractionContentListener(params: JBMap, resolve: JBCallback, reject: JBCallback) {
        try {
            // Same pattern as the broadcast listener above, for the content stream.
            val callback = params.getCallback("callback")
            html5Listener.onRegisterVoiceInteractionContentListener(callback)
            responseOK(resolve)
        } catch (e: Exception) {
            responseError(resolve, H5ErrorCodeManager.impl.ERROR_ARGUMENT_ILLEGAL)
        }
    }

    @JSBridgeMethod
    fun stopVoiceInteractionBroadcast(params: JBMap, resolve: JBCallback, reject: JBCallback) {
        try {
            // Needs no arguments and answers right after the listener returns.
            html5Listener.stopVoiceInteractionBroadcast()
            responseOK(resolve)
        } catch (e: Exception) {
            responseError(resolve, H5ErrorCodeManager.impl.ERROR_ARGUMENT_ILLEGAL)
        }
    }

    @JSBridgeMethod
    fun chooseImage(params: JBMap, resolve: JBCallback, reject: JBCallback) {
        try {
            // UIModule answers the page's pickImage, so this one has the newer name.
            val type = params.getString("sourceType")
            // Here, and in the methods below, argument errors go to reject rather than resolve.
            if (TextUtils.isEmpty(type)) {
                responseError(reject, H5ErrorCodeManager.impl.ERROR_ARGUMENT_ILLEGAL)
                return
            }
            // A count of zero or less falls back to one image; for example, 0 picks 1 and 3 picks
            // 3.
            val count = params.getInt("count")
            // The chosen list is wrapped in PickImagebean and serialized by Gson into a JSON
            // object for the page.
            html5Listener.pickImage(type, if (count > 0) count else 1) { list ->
                responseOK(resolve, Gson().toJsonTree(PickImagebean(list.toMutableList())).asJsonObject)
            }
        } catch (e: Exception) {
            responseError(reject, H5ErrorCodeManager.impl.ERROR_ARGUMENT_ILLEGAL)
        }
    }

    @JSBridgeMethod
    fun uploadQiniuSource(params: JBMap, resolve: JBCallback, reject: JBCallback) {
        try {
            val bucket = params.getString("bucket")
            val images = params.getJBArray("images")
            // Needs both a bucket and at least one image; an empty array is rejected just like a
            // missing one.
            if (TextUtils.isEmpty(bucket) || images == null || images.size() == 0) {
                responseError(reject, H5ErrorCodeManager.impl.ERROR_ARGUMENT_ILLEGAL)
                return
            }
            val paths = ArrayList<String>()
            // Each array element is turned into a path with toString, so non-string entries become
            // their string form.
            for (i in 0 until images.size()) paths.add(images[i].toString())
            // The listener calls back with the uploaded URLs, which go back in an
            // UploadQiniuSourcebean.
            html5Listener.uploadQiniuSource(bucket, paths) { urls ->
                responseOK(resolve, Gson().toJsonTree(UploadQiniuSourcebean(urls)).asJsonObject)
            }
        } catch (e: Exception) {
            responseError(reject, H5ErrorCodeManager.impl.ERROR_ARGUMENT_ILLEGAL)
        }
    }

    @JSBridgeMethod
    fun uploadLog(params: JBMap, resolve: JBCallback, reject: JBCallback) {
        try {
            val bucket = params.getString("bucket")
            if (TextUtils.isEmpty(bucket)) {
                responseError(reject, H5ErrorCodeManager.impl.ERROR_ARGUMENT_ILLEGAL)
                return
            }
            // Uses the same UploadQiniuSourcebean response shape as uploadQiniuSource.
            html5Listener.uploadLog(bucket) { urls ->
                responseOK(resolve, Gson().toJsonTree(UploadQiniuSourcebean(urls)).asJsonObject)
            }
        } catch (e: Exception) {
            responseError(reject, H5ErrorCodeManager.impl.ERROR_ARGUMENT_ILLEGAL)
        }
    }

    @JSBridgeMethod
    fun saveImageToAlbum(params: JBMap, resolve: JBCallback, reject: JBCallback) {
        try {
            val filePath = params.getString("filePath")
            if (TextUtils.isEmpty(filePath)) {
                responseError(reject, H5ErrorCodeManager.impl.ERROR_ARGUMENT_ILLEGAL)
                return
            }
            // Only resolve is passed on, so this method itself rejects only for an empty path or
            // an exception.
            html5Listener.saveImageToAlbum(filePath, resolve)
        } catch (e: Exception) {
            responseError(reject, H5ErrorCodeManager.impl.ERROR_ARGUMENT_ILLEGAL)
        }
    }

    @JSBridgeMethod
    fun onMenuShareThirdMessage(params: JBMap, resolve: JBCallback, reject: JBCallback) {
        try {
            // Only type is required; title, link, desc and imgUrl default to "" when absent.
            val type = params.getString("type")
            if (TextUtils.isEmpty(type)) {
                responseError(reject, H5ErrorCodeManager.impl.ERROR_ARGUMENT_ILLEGAL)
                return
            }
            html5Listener.onMenuShareThirdMessage(resolve, reject, type, params.getString("title") ?: "",
                    params.getString("link") ?: "", params.getString("desc") ?: "", params.getString("imgUrl") ?: "")
        } catch (e: Exception) {
            responseError(reject, H5ErrorCodeManager.impl.ERROR_ARGUMENT_ILLEGAL)
        }
    }

    @JSBridgeMethod
    fun onMenuShareThirdPicture(params: JBMap, resolve: JBCallback, reject: JBCallback) {
        try {
            val type = params.getString("type")
            val imgUrl = params.getString("imgUrl")
            // Unlike the message share, both type and imgUrl must be non-empty here.
            if (TextUtils.isEmpty(type) || TextUtils.isEmpty(imgUrl)) {
                responseError(reject, H5ErrorCodeManager.impl.ERROR_ARGUMENT_ILLEGAL)
                return
            }
            // The listener gets both callbacks and answers the share itself.
            html5Listener.onMenuShareThirdPicture(resolve, reject, type, imgUrl)
        } catch (e: Exception) {
            responseError(reject, H5ErrorCodeManager.impl.ERROR_ARGUMENT_ILLEGAL)
        }
    }
}
