/*
 * Exposes two bridge methods to the web page, one for one-click phone login and one for
 * third-party sign-in, and answers through the success and failure callbacks the page passes in.
 * The behavior argument picks where one-click login work goes: the shared html5Listener,
 * OneClickLoginUtils or the MobSDK SecVerify calls. Third-party sign-in stores the page's
 * callbacks in fields and asks the presenter for a WeChat code. That code comes back as an
 * EventBus message on the main thread and is passed to the presenter's wxLogin. The presenter
 * reports through onWxTokenSuccess or onWxTokenFailure, which fire the stored callbacks.
 */
package com.dravanex.taste.jsbridge.module

import android.text.TextUtils
import com.google.gson.JsonObject
import com.mob.MobSDK
import com.mob.secverify.OperationCallback
import com.mob.secverify.SecVerify
import com.mob.secverify.common.exception.VerifyException
import com.dravanex.jsbridge.error.H5ErrorCodeManager
import com.dravanex.plus.qnlogutils.QNLogConstant
import com.dravanex.plus.qnlogutils.QNLoggerUtils
import com.dravanex.taste.application.BaseApplication
import com.dravanex.taste.eventbus.BusMsgModel
import com.dravanex.taste.jsbridge.listener.Html5Listener
import com.dravanex.taste.mvp.presenter.HtmlPresenterImpl
import com.dravanex.taste.mvp.view.HtmlView
import com.dravanex.taste.util.OneClickLoginUtils
import com.dravanex.taste.util.SystemUtil
import com.yolanda.jsbridgelib.base.BaseJsModule
import com.yolanda.jsbridgelib.jsbridge.module.JBCallback
import com.yolanda.jsbridgelib.jsbridge.module.JBMap
import com.yolanda.jsbridgelib.jsbridge.module.JSBridgeMethod
import java.util.HashMap
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Acts as its own HtmlView, so the presenter it creates reports WeChat login results straight back
 * into this module.
 */
class ThirdModule : BaseJsModule(), HtmlView {

    /**
     * Built on first use with this module as its view; only the WeChat paths touch it.
     */
    private val mHtmlPresenter: HtmlPresenterImpl by lazy { HtmlPresenterImpl(this) }
    /**
     * Hold the callbacks of the latest getThirdAuth call; a newer call overwrites them, so only
     * the most recent page request receives the WeChat result, and they stay set after use.
     */
    private var mThirdSuccessCallback: JBCallback? = null
    private var mThirdFailureCallback: JBCallback? = null

    /**
     * Shared by every instance through the companion; while it is null the token request gets no
     * reply and encryptedPhone answers with an error.
     */
    companion object { var html5Listener: Html5Listener? = null }

    /**
     * Registering here is what lets onFetchBusMsg receive the WeChat code; onRelease undoes it so
     * the bus stops holding this module.
     */
    init { EventBus.getDefault().register(this) }

    /**
     * 获取一键登录所需数据
     * @param objectParam 传入参数
     *         behavior: encryptedPhone /  token / navigateTo / preRequest
     */
    @JSBridgeMethod
    fun getOneClickLogin(objectParam: JBMap, success: JBCallback, failure: JBCallback) {
        // Exceptions thrown while reading the argument or starting a request become the
        // illegal-argument error; failures reported later through callbacks are handled
        // separately.
        try {
            val behavior = objectParam.getString("behavior")
            // A missing or empty behavior is rejected before dispatch; an unknown non-empty value
            // matches no branch and gets no reply.
            if (TextUtils.isEmpty(behavior)) {
                responseError(failure, H5ErrorCodeManager.impl.ERROR_ARGUMENT_ILLEGAL)
                return
            }
            when (behavior) {
                "token" -> {
                    // The listener takes both callbacks and answers the page itself.
                    html5Listener?.onGetOneClickLoginToken(success, failure)
                }
                "encryptedPhone" -> {
                    val phoneObservable = html5Listener?.onGetOneClickLoginEncryptedPhone()
                    if (phoneObservable == null) {
                        responseError(failure, H5ErrorCodeManager.impl.ERROR_ARGUMENT_ILLEGAL)
                        return
                    } else {
                        // Each emitted phone is sent as {"phone": phone}; an error from the
                        // observable becomes the illegal-argument error.
                        phoneObservable.subscribe({ phone ->
                            val json = HashMap<String, Any>()
                            json["phone"] = phone
                            responseSuccess(success, json)
                        }) {
                            responseError(
                                failure,
                                H5ErrorCodeManager.impl.ERROR_ARGUMENT_ILLEGAL
                            )
                        }
                    }
                }
                "navigateTo" -> {
                    // Only opens the view; the page gets no reply from this branch.
                    OneClickLoginUtils.showAuthenticationView()
                }

                "preRequest" -> {
                    //提交隐私协议授权结果
                    MobSDK.submitPolicyGrantResult(true, null)

                    //预取号，判断是否支持一键登录
                    SecVerify.preVerify(object : OperationCallback<Void?>() {
                        // Successful pre-verification is reported as {"support": 1}.
                        override fun onComplete(data: Void?) {
                            // 预取号成功
                            val json = HashMap<String, Any>()
                            //是否支持 1支持 0不支持
                            json["support"] = 1
                            responseSuccess(success, json)
                        }

                        // Failure also goes through the success callback, with support 0, so the
                        // page learns one-click login is unavailable rather than seeing an error.
                        override fun onFailure(e: VerifyException?) {
                            // 预取号失败
                            val json = HashMap<String, Any>()
                            //是否支持 1支持 0不支持
                            json["support"] = 0
                            responseSuccess(success, json)
                        }
                    })
                }
            }
        } catch (e: Exception) {
            responseError(failure, H5ErrorCodeManager.impl.ERROR_ARGUMENT_ILLEGAL)
        }
    }

    /**
     * 第三方授权
     */
    @Synchronized
    @JSBridgeMethod
    fun getThirdAuth(objectParam: JBMap, success: JBCallback, failure: JBCallback) {
        // Refuses every third-party request until the application has marked its SDKs as
        // initialised.
        if (!BaseApplication.hasInitSDK) {
            responseError(success, H5ErrorCodeManager.impl.ERROR_ARGUMENT_ILLEGAL)
            return
        }
        try {
            val thirdType = objectParam.getString("thirdType")
            if (TextUtils.isEmpty(thirdType)) {
                responseError(success, H5ErrorCodeManager.impl.ERROR_ARGUMENT_ILLEGAL)
                return
            }
            // Stored before dispatch so they are in place when the asynchronous WeChat result
            // returns through onWxTokenSuccess or onWxTokenFailure.
            mThirdSuccessCallback = success
            mThirdFailureCallback = failure
            when (thirdType) {
                "wechat" -> {
                    // Only starts the request; the code arrives later as the action_wx_login_code
                    // bus message.
                    mHtmlPresenter.getWXCode()
                }
                "wechatExist" -> {
                    // Each exist branch answers at once with {"isExist": 1} when that package is
                    // found on the device, otherwise 0.
                    val isInstall: Int = if (SystemUtil.checkIfAppExist(mContext, "com.tencent.mm")) 1 else 0
                    val jsonResponse = JsonObject()
                    jsonResponse.addProperty("isExist", isInstall)
                    success.apply(jsonResponse)
                }
                "qqExist" -> {
                    val isInstall: Int = if (SystemUtil.checkIfAppExist(mContext, "com.tencent.mobileqq")) 1 else 0
                    val jsonResponse = JsonObject()
                    jsonResponse.addProperty("isExist", isInstall)
                    success.apply(jsonResponse)
                }
                "qq" -> {
                }
                "weiboExist" -> {
                    val isInstall: Int = if (SystemUtil.checkIfAppExist(mContext, "com.sina.weibo")) 1 else 0
                    val jsonResponse = JsonObject()
                    jsonResponse.addProperty("isExist", isInstall)
                    success.apply(jsonResponse)
                }
            }
        } catch (e: Exception) {
            responseError(success, H5ErrorCodeManager.impl.ERROR_ARGUMENT_ILLEGAL)
        }
    }

    /**
     * 接受订阅回传消息
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFetchBusMsg(event: BusMsgModel<*>) {
        // The cancel and denied actions both end in onWxTokenFailure; all other bus messages are
        // ignored.
        when (event.action) {
            "action_wx_login_code" -> {
                // The payload is untyped, so it is checked before the cast; a non-string code is
                // only logged and the page gets no reply.
                if (event.t is String) {
                    val code = event.t as String
                    QNLoggerUtils.d("ThirdModule", "wx_code received")
                    mHtmlPresenter.wxLogin(code)
                } else {
                    QNLoggerUtils.recordLog(QNLogConstant.TAG_BLE, "微信登录code类型转化出错")
                }
            }
            "action_wx_err_user_cancel", "action_wx_err_auth_denied" -> onWxTokenFailure()
            else -> Unit
        }
    }

    override fun onRelease() {
        // The check keeps a repeated release from unregistering twice.
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)
    }

    /**
     * 微信登录回调
     */
    override fun onWxTokenSuccess(wxToken: JsonObject) {
        // Passes the token object unchanged to the stored success callback; nothing happens if
        // getThirdAuth never ran.
        mThirdSuccessCallback?.apply(wxToken)
    }

    /**
     * 微信登录失败回调
     */
    override fun onWxTokenFailure() {
        // Reached from the presenter and from cancelled or denied bus messages; fires the stored
        // failure callback with no data.
        mThirdFailureCallback?.apply()
    }
}
