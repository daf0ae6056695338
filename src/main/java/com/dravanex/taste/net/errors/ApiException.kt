/*
 * Wraps a cause with an integer code. It also carries a display message that starts empty, the
 * source message, and a private needLogout flag that only setNeedLogout changes.
 */
package com.dravanex.taste.net.errors

/**
 * 统一的请求异常，code 为错误类别或服务器错误码
 */
class ApiException(throwable: Throwable?, var code: Int) : Exception(throwable) {
    var displayMessage: String = ""
    var sourceMsg: String? = null
    private var needLogout = false

    fun setNeedLogout(needLogout: Boolean) {
        this.needLogout = needLogout
    }
}
