/*
 * Retrofit declarations for the WeChat OAuth endpoints: token exchange, user info, token validity
 * check and token refresh. Each call takes its query parameters as a map and returns an RxJava
 * Observable.
 */
package com.dravanex.taste.login

import com.google.gson.JsonObject
import com.dravanex.taste.login.bean.WXToken
import com.dravanex.taste.login.bean.WxUserInfo

import io.reactivex.Observable

import retrofit2.http.GET
import retrofit2.http.QueryMap

interface LoginApiService {
    //获取token
    @GET("sns/oauth2/access_token")
    fun getWxToken(@QueryMap map: MutableMap<String, String>): Observable<JsonObject>

    //获取微信用户信息
    @GET("sns/userinfo")
    fun getWxUserInfo(@QueryMap map: MutableMap<String, String>): Observable<WxUserInfo>

    //检验授权凭证access_token是否有效
    @GET("sns/auth")
    fun isAccessTokenValidate(@QueryMap map: MutableMap<String, String>): Observable<String>

    //刷新或续期access_token使用
    @GET("sns/oauth2/refresh_token")
    fun refreshToken(@QueryMap map: MutableMap<String, String>): Observable<WXToken>
}
