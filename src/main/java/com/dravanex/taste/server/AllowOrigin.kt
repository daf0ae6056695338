/*
 * Sets CORS headers on a response, so pages from any origin may call the local server with the
 * listed methods and headers. Max-Age 3600 lets browsers reuse a preflight answer for an hour.
 */
package com.dravanex.taste.server

import com.yanzhenjie.andserver.http.HttpResponse

/**
 * 跨域响应头：允许任意来源的页面调用本地服务器
 */
object AllowOrigin {

    fun allow(response: HttpResponse) {
        response.setHeader("Access-Control-Allow-Origin", "*")
        response.setHeader("Access-Control-Allow-Methods", "GET, POST, PUT, DELETE, OPTIONS")
        response.setHeader("Access-Control-Allow-Headers", "Content-Type, Authorization, X-Requested-With")
        response.setHeader("Access-Control-Max-Age", "3600")
    }
}
