/*
 * Adds platform=android and the local h5Version to each outgoing request's query string, unless
 * the request already names that parameter, then passes the rewritten request on.
 */
package com.dravanex.taste.net.interceptor

import com.yolanda.health.qingniuplus.server.controller.H5ZipOperator
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

/**
 * 添加请求中缺失的公共参数
 */
class PublicParamsInterceptor : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // The h5Version value is read anew for every request.
        val params = mapOf(
            "platform" to "android",
            "h5Version" to H5ZipOperator.getLocalUpdateH5Version()
        )
        val urlBuilder = request.url.newBuilder()
        for ((key, value) in params) {
            // A caller's own value wins: "?platform=ios" stays as it is, while h5Version is still
            // appended.
            if (request.url.queryParameter(key) == null) {
                urlBuilder.addQueryParameter(key, value)
            }
        }
        return chain.proceed(request.newBuilder().url(urlBuilder.build()).build())
    }
}
