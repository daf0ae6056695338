/*
 * Process-wide holder of three OkHttp clients, created on first access to instance through the
 * Inner object. okHttpClient is built lazily, while otherOkClient and updateOkClient are built
 * when the manager is constructed. The first two share full body logging and 15-second connect and
 * read timeouts. The update client adds PublicUpdateInterceptor and PublicParamsInterceptor and
 * has no logging. ApiManager picks one of these clients per Retrofit it builds.
 */
package com.dravanex.taste.net

import okhttp3.logging.HttpLoggingInterceptor
import com.dravanex.taste.net.interceptor.PublicParamsInterceptor
import com.dravanex.taste.net.interceptor.PublicUpdateInterceptor
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

class OkHttpClientManager private constructor() {

    companion object {
        // 设置连接超时15s
        const val CONNECT_TIME = 15L

        // 设置读取超时15s
        const val READ_TIME = 15L

        /**
         * 获取获取单例
         */
        val instance: OkHttpClientManager
            get() = Inner.instance
    }

    /**
     * Built on first read; backs ApiManager.retrofit.
     */
    val okHttpClient: OkHttpClient by lazy { buildOkHttpClient() }

    private fun buildOkHttpClient(): OkHttpClient {
        val builder = OkHttpClient.Builder()
        val logging = HttpLoggingInterceptor()
        // BODY logs request and response headers and bodies.
        logging.level = HttpLoggingInterceptor.Level.BODY
        builder.addInterceptor(logging)
        builder.connectTimeout(CONNECT_TIME, TimeUnit.SECONDS)
        builder.readTimeout(READ_TIME, TimeUnit.SECONDS)
        return builder.build()
    }

    /**
     * Mutable; setOkHttpClient swaps it, and Retrofits built before the swap keep the old client.
     */
    var otherOkClient: OkHttpClient = buildOtherOkHttpClient()
    private fun buildOtherOkHttpClient(): OkHttpClient {
        val builder = OkHttpClient.Builder()
        val logging = HttpLoggingInterceptor()
        logging.level = HttpLoggingInterceptor.Level.BODY
        builder.addInterceptor(logging)
        builder.connectTimeout(CONNECT_TIME, TimeUnit.SECONDS)
        builder.readTimeout(READ_TIME, TimeUnit.SECONDS)
        return builder.build()
    }

    var updateOkClient: OkHttpClient = buildUpdateOkHttpClient()
    private fun buildUpdateOkHttpClient(): OkHttpClient {
        // Interceptors run in the order added, so PublicUpdateInterceptor sees each request before
        // PublicParamsInterceptor.
        val builder = OkHttpClient.Builder()
        //公共参数拦截器
        builder.addInterceptor(PublicUpdateInterceptor())
        //添加默认的缺失参数
        builder.addInterceptor(PublicParamsInterceptor())
        builder.connectTimeout(CONNECT_TIME, TimeUnit.SECONDS)
        builder.readTimeout(READ_TIME, TimeUnit.SECONDS)
        return builder.build()
    }

    /**
     * Replaces only otherOkClient; okHttpClient and updateOkClient are untouched.
     */
    fun setOkHttpClient(okHttpClient: OkHttpClient) {
        otherOkClient = okHttpClient
    }

    /**
     * A Kotlin object is initialised once, on first use, so exactly one manager is created.
     */
    private object Inner {
        val instance = OkHttpClientManager()
    }

}
