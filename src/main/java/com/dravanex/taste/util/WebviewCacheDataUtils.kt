/*
 * Decides whether a WebView should bypass its cache by first sending a conditional request for the
 * page. Headers from the previous response are stored per URL in SystemConfigRepositoryImpl. Their
 * Last-Modified and Etag values become If-Modified-Since and If-None-Match. A 304 keeps
 * LOAD_DEFAULT, any other status forces LOAD_NO_CACHE and a network failure falls back to
 * LOAD_DEFAULT; the URL is then loaded on the main thread.
 */
package com.dravanex.taste.util

import android.os.Handler
import android.os.Looper
import android.webkit.WebSettings
import android.webkit.WebView
import com.dravanex.plus.qnlogutils.QNLoggerUtils
import com.dravanex.taste.db.SystemConfigRepositoryImpl
import java.io.IOException
import java.net.HttpURLConnection
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object WebviewCacheDataUtils {

    /**
     * The WebView must be touched on the main thread, while OkHttp callbacks arrive on its worker
     * threads.
     */
    private val mHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

    fun verifyStatusCode(url: String, webView: WebView) {
        val oldHeaderString = SystemConfigRepositoryImpl.getStringValue(url, "")
        val requestBuilder = Request.Builder()
        // The first request for a URL has no stored headers and carries no validators, so any
        // status other than 304 leads to a no-cache load.
        if (oldHeaderString.isNotEmpty()) {
            val oldHeader: Headers = DataDecoderUtils.jsonToBean(oldHeaderString, Headers::class.java)
            oldHeader["Last-Modified"]?.let { requestBuilder.addHeader("If-Modified-Since", it) }
            oldHeader["Etag"]?.let { requestBuilder.addHeader("If-None-Match", it) }
        }

        val request = requestBuilder
            .url(url)
            .tag(url)
            .build()
        val callback = object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                mHandler.post {
                    webView.settings.cacheMode = WebSettings.LOAD_DEFAULT
                    webView.loadUrl(url)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // The new headers replace the stored ones, so the next call validates against this
                // response.
                response.headers.let { headers ->
                    SystemConfigRepositoryImpl.saveValue(url, DataDecoderUtils.toJson(headers))
                }
                QNLoggerUtils.d("WebviewCacheDataUtils", "statusCode     ${response.code}")
                response.close()
                mHandler.post {
                    if (response.code != HttpURLConnection.HTTP_NOT_MODIFIED) {
                        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
                    } else {
                        webView.settings.cacheMode = WebSettings.LOAD_DEFAULT
                    }
                    webView.loadUrl(url)
                }
            }
        }

        val okHttpClient = OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)//设置连接超时时间
            .readTimeout(5, TimeUnit.SECONDS)//设置读取超时时间
            .build()
        // Runs asynchronously, so verifyStatusCode returns before the page is loaded.
        okHttpClient.newCall(request).enqueue(callback)
    }
}
