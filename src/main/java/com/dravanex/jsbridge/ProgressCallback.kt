/*
 * Receives the load events that QNJsbridge forwards from its WebViewClient and WebChromeClient:
 * start, progress, finish, title, errors and SSL errors.
 */
package com.dravanex.jsbridge

import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebView

/**
 * 页面加载过程的回调
 */
interface ProgressCallback {

    fun onStartLoad()

    fun onProgress(progress: Int)

    fun onPageFinished()

    fun onTitle(title: String?)

    fun onReceivedError(view: WebView?)

    fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?)
}
