package com.dravanex.taste.jsbridge.listener

import com.yolanda.jsbridgelib.jsbridge.module.JBCallback

import io.reactivex.Observable

/**
 * Supplies one-click login data; the phone getter may return null.
 */
interface Html5Listener {
    /**
     * 获取一键登录的token
     */
    fun onGetOneClickLoginToken(resolve: JBCallback, reject: JBCallback)
    /**
     * 获取一键登录的加密手机号
     */
    fun onGetOneClickLoginEncryptedPhone(): Observable<String>?
}
