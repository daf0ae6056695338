/*
 * Collects url, tag, headers and params through chained setters, and a subclass's build() turns
 * them into okHttpRequest. enqueue then sends that request on the shared client and hands the
 * result to the main thread. Calls must go in this order: setters, then build(), then enqueue.
 */
package com.yolanda.jsbridgelib.http.builder

import android.os.Handler
import com.yolanda.jsbridgelib.http.OkhttpUtils
import com.yolanda.jsbridgelib.http.listener.ResultCallBack
import java.io.IOException
import java.net.URLEncoder
import java.util.HashMap
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

abstract class BaseBuilder {

    protected var url: String = ""
    protected var tag: String = ""
    protected var headers: Map<*, *> = HashMap<String, String>()
    protected var params: Map<*, *> = HashMap<String, String>()
    protected var okHttpClient: OkHttpClient
    protected var handler: Handler
    /**
     * Only build() in a subclass assigns this, so calling enqueue before build throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var okHttpRequest: Request

    fun url(url: String): BaseBuilder {
        this.url = url
        return this
    }

    fun headers(headers: Map<*, *>): BaseBuilder {
        this.headers = headers
        return this
    }

    fun params(params: Map<*, *>): BaseBuilder {
        this.params = params
        return this
    }

    fun tag(tag: String): BaseBuilder {
        this.tag = tag
        return this
    }

    /**
     * Reading OkhttpUtils here creates that object on first use, so all builders share one client
     * and one handler.
     */
    init {
        okHttpClient = OkhttpUtils.okHttpClient
        handler = OkhttpUtils.handler
    }

    abstract fun build(): BaseBuilder

    /**
     * OkHttp calls back on a worker thread, and each result is posted to the main-looper handler
     * so ResultCallBack runs on the main thread.
     */
    fun enqueue(resultCallBack: ResultCallBack) {
        okHttpClient.newCall(okHttpRequest).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                handler.post {
                    resultCallBack.onError(e.message)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                if (!response.isSuccessful) {
                    // The body is read here on the worker thread before posting, because string()
                    // blocks on I/O; a missing body gives onError(null).
                    val errorString = response.body?.string()
                    handler.post {
                        resultCallBack.onError(errorString)
                    }
                    return
                }
                val responseString = response.body?.string()
                // onSuccess runs only when the body text is non-null.
                handler.post {
                    if (responseString != null) {
                        resultCallBack.onSuccess(responseString)
                    }
                }
            }
        })
    }

    protected fun buildHeaders(headers: Map<*, *>): Headers {
        val builder = Headers.Builder()
        if (headers.isEmpty()) return builder.build()
        for (entry in headers.entries) {
            // Keys and values go through toString, so a null becomes "null"; add keeps repeated
            // names as separate headers.
            builder.add(entry.key.toString(), entry.value.toString())
        }
        return builder.build()
    }

    protected fun buildUrl(url: String, params: Map<*, *>): String {
        val urlBuilder = StringBuilder()
        urlBuilder.append(url)
        if (url.indexOf("?") == -1) {
            urlBuilder.append("?")
        } else {
            urlBuilder.append("&")
        }
        if (params.isNotEmpty()) {
            for (entry in params.entries) {
                urlBuilder.append(URLEncoder.encode(entry.key.toString(), "UTF-8")).append("=")
                    .append(URLEncoder.encode(entry.value.toString(), "UTF-8")).append("&")
            }
        }

        // This drops the last separator; with no params it removes the "?" or "&" just added and
        // returns url unchanged.
        return urlBuilder.deleteCharAt(urlBuilder.length - 1).toString()
    }

    companion object {
        /**
         * PostBuilder uses this for its JSON body.
         */
        val MEDIA_TYPE_JSON: MediaType = "application/json; charset=utf-8".toMediaType()
    }
}
