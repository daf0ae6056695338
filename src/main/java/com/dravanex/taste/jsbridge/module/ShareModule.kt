/*
 * Sends share requests from the page to UmengShareHelper, either as a link message or as a single
 * picture. The host context must be an Activity, or the cast throws and the request is rejected.
 * Any exception, including one from the helper, is printed and reported to the page as an illegal
 * argument.
 */
package com.dravanex.taste.jsbridge.module

import android.app.Activity

import com.google.gson.JsonObject
import com.dravanex.jsbridge.error.H5ErrorCodeManager
import com.dravanex.taste.util.UmengShareHelper
import com.yolanda.jsbridgelib.base.BaseJsModule
import com.yolanda.jsbridgelib.jsbridge.module.JBCallback
import com.yolanda.jsbridgelib.jsbridge.module.JBMap
import com.yolanda.jsbridgelib.jsbridge.module.JSBridgeMethod

/**
 * 分享模块
 */
class ShareModule : BaseJsModule() {

    /**
     * 第三方平台分享
     */
    @JSBridgeMethod
    fun onMenuShareThirdMessage(params: JBMap, resolve: JBCallback, reject: JBCallback) {
        try {
            // Values are passed on exactly as read, nulls included, and the helper handles any
            // that are missing.
            val type = params.getString("type")
            val title = params.getString("title")
            val link = params.getString("link")
            val desc = params.getString("desc")
            val imgUrl = params.getString("imgUrl")
            UmengShareHelper.shareThirdMessage(mContext as Activity, type, title, link, desc, imgUrl)
            responseSuccess(resolve)
        } catch (e: Exception) {
            e.printStackTrace()
            responseError(reject, H5ErrorCodeManager.impl.ERROR_ARGUMENT_ILLEGAL)
        }
    }

    @JSBridgeMethod
    fun onMenuShareThirdPicture(params: JBMap, resolve: JBCallback, reject: JBCallback) {
        try {
            val type = params.getString("type")
            val imgUrl = params.getString("imgUrl")
            UmengShareHelper.shareThirdPicture(mContext as Activity, type, imgUrl)
            // On success, resolve first gets an object with error_code 0, followed by the standard
            // success response.
            val jsonObject = JsonObject().apply {
                addProperty("error_code", 0)
            }
            resolve.apply(jsonObject)
            responseSuccess(resolve)
        } catch (e: Exception) {
            e.printStackTrace()
            responseError(reject, H5ErrorCodeManager.impl.ERROR_ARGUMENT_ILLEGAL)
        }
    }
}
