/*
 * Holds one WeChat API instance, which registerToWX creates and getWxApi hands out; getWxApi
 * returns null until registration has run.
 */
package com.dravanex.taste.util

import android.content.Context
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

object WxUtils {
    private var mWxApi: IWXAPI? = null

    /**
     * api
     */
    fun getWxApi(): IWXAPI? {
        return mWxApi
    }

    fun registerToWX(context: Context) {
        //实例化api
        mWxApi = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true)
        //将应用的appId注册到微信
        if (mWxApi != null) {
            mWxApi!!.registerApp("YOUR_WECHAT_APP_ID")
        }
    }
}
