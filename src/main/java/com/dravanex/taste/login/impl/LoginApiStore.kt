/*
 * Builds the default LoginApiService from the inherited retrofit, and makes a separate client for
 * the WeChat calls that uses wxApiUrl as its base URL. The WeChat service is built on first use,
 * and each WeChat call passes through preThread before being returned.
 */
package com.dravanex.taste.login.impl

import com.google.gson.JsonObject
import com.dravanex.taste.login.LoginApiService
import com.dravanex.taste.login.bean.WxUserInfo
import com.dravanex.taste.net.ApiManager

import io.reactivex.Observable

class LoginApiStore :ApiManager<LoginApiService>() {


    public override val createService: () -> LoginApiService = { retrofit.create(LoginApiService::class.java) }

    //微信接口
    private val wxService by lazy {
        // wxApiUrl is read only once, when this lazy service is first built. Changing taste.wx.url
        // after that has no effect on this instance.
        getOtherRetrofit().newBuilder().baseUrl(wxApiUrl).build().create(LoginApiService::class.java)
    }

    //微信获取token
    fun fetchWXToken(map: java.util.HashMap<String,String>): Observable<JsonObject> {
        return wxService.getWxToken(map).preThread()
    }

    //微信获取用户信息
    fun getWxUserInfo(map: java.util.HashMap<String,String>): Observable<WxUserInfo> {
        return wxService.getWxUserInfo(map).preThread()
    }

    /**
     * The wxApiUrl getter re-reads the system property on every access. It falls back to the
     * public WeChat API host when the property is unset.
     */
    companion object {
        /**
         * 微信接口地址；系统属性 taste.wx.url 可指向别的服务器（如本机的替代服务）
         */
        val wxApiUrl: String
            get() = System.getProperty("taste.wx.url") ?: "https://api.weixin.qq.com/"
    }

}
