/*
 * Keeps one shared OkHttpClient with 10-second connect, read and write timeouts, and a Handler on
 * the main looper; every request builder takes both when it is created. get, post and method each
 * return a new builder. method sends "POST" to a PostBuilder and every other string, "GET"
 * included, to a GetBuilder. cancelOkhttpTag cancels the waiting and running calls whose request
 * tag equals the given string.
 */
package com.yolanda.jsbridgelib.http

import android.os.Handler
import android.os.Looper
import com.yolanda.jsbridgelib.http.builder.BaseBuilder
import com.yolanda.jsbridgelib.http.builder.GetBuilder
import com.yolanda.jsbridgelib.http.builder.PostBuilder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

object OkhttpUtils {

    var okHttpClient: OkHttpClient

    var handler: Handler

    init {
        val build = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
        okHttpClient = build.build()
        handler = Handler(Looper.getMainLooper())
    }

    fun get(): GetBuilder {
        return GetBuilder()
    }

    fun post(): PostBuilder {
        return PostBuilder()
    }

    /**
     * The match is exact and case-sensitive, so "post" gives a GetBuilder.
     */
    fun method(type: String): BaseBuilder {
        return when (type) {
            "POST" -> {
                post()
            }
            "GET" -> {
                get()
            }
            else -> {
                get()
            }
        }
    }

    /****
     * tag匹配的网络请求取消请求
     */
    fun cancelOkhttpTag(tag: String) {
        val dispatcher = okHttpClient.dispatcher
        // 同步取消
        synchronized(dispatcher) {
            // 等待的
            for (call in dispatcher.queuedCalls()) {
                // The builders store the tag string as the request tag, so equals finds only
                // requests built with this same tag.
                if (tag == call.request().tag()) {
                    call.cancel() //取消
                }
            }
            // 在运行的
            for (call in dispatcher.runningCalls()) {
                if (tag == call.request().tag()) {
                    call.cancel() //取消
                }
            }
        }
    }
}
