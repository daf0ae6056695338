/*
 * OkHttp interceptor that adds token, timestamp, resource, method and version headers to each
 * request. It also sets Authorization to a value computed by Api.getAuthorization from the
 * timestamp, an empty string and the fixed upgrade resource name.
 */
package com.dravanex.taste.net.interceptor

import com.dravanex.taste.api.Api
import java.io.IOException
import java.util.Date
import okhttp3.Interceptor
import okhttp3.Response

class PublicUpdateInterceptor : Interceptor {


    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {

        //拦截请求
        val request = chain.request()
        val method = request.method

        val resource = "upgrade." + Api.SUFFIX
        // Milliseconds are converted to whole seconds by truncation, so 12345678 ms becomes
        // "12345".
        val timestamp = (Date().time * 0.001).toLong().toString()
        val authorization = Api.getAuthorization(timestamp, "", resource)

        // addHeader appends, so any x-* headers already present would be repeated, while header()
        // replaces any existing Authorization value.
        val newRequest = request.newBuilder()
            .addHeader("x-token", Api.getXToken())
            .addHeader("x-timestamp", timestamp)
            .addHeader("x-resource", resource)
            .addHeader("x-method", method)
            .addHeader("x-version", Api.xVersion)
            .header("Authorization", authorization)
            .build()

        return chain.proceed(newRequest)
    }
}
