/*
 * Gives the JavaScript bridge access to permissions, device state and small system actions. Each
 * method validates its parameters, does one platform call, and answers through responseSuccess or
 * responseError on the base module. authorize requests a permission and caches the result in
 * SharedUtils. getAppAuthorizeSetting only reports a status string and never prompts. The
 * remaining methods handle the clipboard, phone calls, keeping the screen on, the page back
 * behaviour and vibration.
 */
package com.yolanda.jsbridgelib.module

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Build
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.view.WindowManager
import com.dravanex.qnble.utils.BleUtils
import com.yolanda.jsbridgelib.base.BaseJsModule
import com.yolanda.jsbridgelib.common.PermissionConst
import com.yolanda.jsbridgelib.jsbridge.module.JBCallback
import com.yolanda.jsbridgelib.jsbridge.module.JBMap
import com.yolanda.jsbridgelib.jsbridge.module.JSBridgeMethod
import com.yolanda.jsbridgelib.server.NetUtils
import com.yolanda.jsbridgelib.ui.JsBridgeActivity
import com.yolanda.jsbridgelib.util.PermissionListener
import com.yolanda.jsbridgelib.util.PermissionUtils
import com.yolanda.jsbridgelib.util.SharedUtils
import com.yolanda.jsbridgelib.util.ShockUtils
import com.yolanda.jsbridgelib.util.SystemUtils
import java.util.Locale

class SystemModule : BaseJsModule() {

    @JSBridgeMethod
    fun authorize(params: JBMap, success: JBCallback, error: JBCallback) {
        // A missing authorize key ends the call with an error before any permission lookup.
        var authorize = params.getString("authorize") ?: run {
            responseError(error)
            return
        }
        // PermissionConst turns the bridge name into a permission; a name it doesn't know yields
        // null, which the elvis below turns into an error.
        var permission = PermissionConst.getPermission(authorize)
        permission?.let {
            PermissionUtils.requestPermission(
                activity, it,
                object : PermissionListener {
                    override fun requestResult(granted: Boolean) {
                        // The grant result is stored under the permission string itself, so a
                        // later request for the same permission overwrites it.
                        SharedUtils.putBoolean(it, granted)
                        val map = HashMap<String, Any>()
                        map["status"] = if (granted) "authorized" else "denied"
                        responseSuccess(success, map)
                    }
                })
        } ?: responseError(error)
    }

    @JSBridgeMethod
    fun getAppAuthorizeSetting(params: JBMap, success: JBCallback, error: JBCallback) {
        var authorize = params.getString("authorize") ?: run {
            responseError(error)
            return
        }
        val map = HashMap<String, Any>()
        // The status starts as "authorized". The device-state branches can only lower it to
        // "nonDetermined", while the permission branches take whatever
        // PermissionUtils.getAuthorizeStatus returns.
        var status: String = "authorized"
        when (authorize) {
            "album" -> {
                status = PermissionUtils.getAuthorizeStatus(
                    activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            }
            "camera" -> {
                status = PermissionUtils.getAuthorizeStatus(activity, Manifest.permission.CAMERA)
            }

            "microphone" -> {
                status =
                    PermissionUtils.getAuthorizeStatus(activity, Manifest.permission.RECORD_AUDIO)
            }
            "bluetoothPermission" -> {
                //蓝牙权限
                if (!BleUtils.hasBlePermission(mContext)) {
                    status = "nonDetermined"
                }
            }
            "bluetooth" -> {
                if (!BleUtils.isEnable(mContext)) {
                    status = "nonDetermined"
                }
            }
            "locationPermission" -> {
                // Both coarse and fine location must be granted. If mContext is not an Activity,
                // the check fails and the status becomes "nonDetermined".
                if (!(mContext is Activity && PermissionUtils.isAuthorized(
                        mContext as Activity,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    )
                            && PermissionUtils.isAuthorized(
                        mContext as Activity,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ))
                ) {
                    status = "nonDetermined"
                }
            }
            "locationService" -> {
                if (!BleUtils.isLocationOpen(mContext)) {
                    status = "nonDetermined"
                }
            }
            "wifiEnable" -> {
                if (!NetUtils.isWifiOpen(mContext)) {
                    status = "nonDetermined"
                }
            }
            "supportSpeechRecognition" -> {
                // Any exception during the query counts as no support rather than an error to the
                // caller.
                val speechRecognitionServiceEnabled: Boolean = try {
                    val brand: String = (Build.BRAND ?: "").uppercase(Locale.ENGLISH)
                    // For these brands, support is reported from the brand alone, with no service
                    // lookup consulted.
                    val huaWeiEng = brand == "HUAWEI" || brand == "HONOR" || brand == "NOVA"
                    val resolveInfos: List<ResolveInfo> = mContext.packageManager
                        .queryIntentServices(
                            Intent(RecognitionService.SERVICE_INTERFACE),
                            PackageManager.MATCH_ALL
                        )
                    val name =
                        if (resolveInfos.isEmpty()) null else ComponentName(resolveInfos[0].serviceInfo.packageName, resolveInfos[0].serviceInfo.name)
                    // Xiaomi and Redmi devices need API 23 or later, SpeechRecognizer
                    // availability, and at least one resolved recognition service. Every other
                    // brand ends up unsupported.
                    val xiaomiEng =
                        (brand == "XIAOMI" || brand == "REDMI") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && SpeechRecognizer.isRecognitionAvailable(
                            mContext
                        ) && name != null

                    huaWeiEng || xiaomiEng
                } catch (e: Exception) {
                    false
                }
                if (!speechRecognitionServiceEnabled) {
                    status = "nonDetermined"
                }
            }
            "speechRecognition" -> {
                status =
                    PermissionUtils.getAuthorizeStatus(activity, Manifest.permission.RECORD_AUDIO)
            }
            else -> {
                // An unknown authorize name is an error, and no status is sent.
                responseError(error)
                return
            }
        }
        map["status"] = status
        responseSuccess(success, map)
    }

    @JSBridgeMethod
    fun getClipboardData(params: JBMap, success: JBCallback, error: JBCallback) {
        val str = SystemUtils.paste(context)
        val map = HashMap<String, Any>()
        if (str.isEmpty())
            map["data"] = ""
        else
            map["data"] = str
        responseSuccess(success, map);
    }

    @JSBridgeMethod
    fun makePhoneCall(params: JBMap, success: JBCallback, error: JBCallback) {
        // The number is read as a Long, and zero or a negative value is rejected before the dialer
        // is started.
        val phone = params.getLong("phoneNumber")
        if (phone <= 0) {
            responseError(error)
            return
        }
        SystemUtils.callPhone(activity, phone.toString())
        responseSuccess(success)
    }

    @JSBridgeMethod
    fun setClipboardData(params: JBMap, success: JBCallback, error: JBCallback) {
        // Only a missing data key is rejected; an empty string is still copied.
        val data = params.getString("data") ?: run {
            responseError(error)
            return
        }
        SystemUtils.copy(context, data)
        responseSuccess(success)
    }

    @JSBridgeMethod
    fun setKeepScreenOn(params: JBMap, success: JBCallback, error: JBCallback) {
        if (!params.hasKey("keepScreenOn")) {
            responseError(error)
            return
        }
        // 保持屏幕常亮
        if (params.getInt("keepScreenOn") == 1) {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        responseSuccess(success)
    }

    @JSBridgeMethod
    fun setPageBackOperate(params: JBMap, success: JBCallback, error: JBCallback) {
        if (!params.hasKey("support")) {
            responseError(error)
            return
        }
        val support = params.getInt("support")
        // 返回
        if (activity is JsBridgeActivity) {
            (activity as JsBridgeActivity).setBack(support)
        }
        responseSuccess(success)
    }

    @JSBridgeMethod
    fun vibrate(params: JBMap, success: JBCallback, error: JBCallback) {
        if (!params.hasKey("type")) {
            responseError(error)
            return
        }
        var time:Long
        var type = params.get("type")
        // Each type maps to a fixed duration for ShockUtils.vibrate: light 20, medium 40, heavy
        // 80. Any other type is an error, and no vibration happens.
        when (type) {
            "light" -> {
                time = 20L
            }
            "medium" ->{
             time = 40L
            }
            "heavy" ->{
             time = 80L
            }
            else -> {
                responseError(error)
                return
            }
        }
        ShockUtils.vibrate(activity,time)
        responseSuccess(success)
    }
}
