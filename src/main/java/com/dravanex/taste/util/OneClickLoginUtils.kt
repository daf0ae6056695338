/*
 * Starts SecVerify one-click verification with OneClickLoginDialog as its page and reports the
 * outcome over EventBus. Success posts the opToken, token and operator as a JsonObject, and
 * failure posts an error action. Choosing another login or cancelling posts nothing.
 */
package com.dravanex.taste.util

import com.google.gson.JsonObject
import com.mob.secverify.SecVerify
import com.mob.secverify.VerifyCallback
import com.mob.secverify.common.exception.VerifyException
import com.mob.secverify.datatype.VerifyResult
import com.dravanex.taste.constant.LoginConst
import com.dravanex.taste.eventbus.BusMsgModel
import com.dravanex.taste.eventbus.EventBusHelper
import com.dravanex.taste.mvp.activity.OneClickLoginDialog

/**
 * 一键登录：以 OneClickLoginDialog 作为授权页，取号结果通过事件发给授权页
 */
object OneClickLoginUtils {

    fun showAuthenticationView() {
        // Set before verify, so the dialog class is in place when verification shows its page.
        SecVerify.setAdapterClass(OneClickLoginDialog::class.java)
        SecVerify.verify(object : VerifyCallback() {
            override fun onComplete(data: VerifyResult?) {
                val json = JsonObject()
                // A null result still posts, with each property added as JSON null.
                json.addProperty("opToken", data?.opToken)
                json.addProperty("token", data?.token)
                json.addProperty("operator", data?.operator)
                EventBusHelper.post(BusMsgModel(LoginConst.ACTION_ONEKEY_AUTH_SUCCESS, json))
            }

            override fun onFailure(e: VerifyException?) {
                EventBusHelper.post(LoginConst.ACTION_ONEKEY_AUTH_ERR)
            }

            override fun onOtherLogin() {
            }

            override fun onUserCanceled() {
            }
        })
    }
}
