/*
 * Extends the library's jsbridge with the given JS modules and routes the WebView's page-load
 * events to a ProgressCallback. The init block runs after the parent constructor and installs a
 * new WebViewClient and WebChromeClient, replacing any clients already set on that WebView. Each
 * client overrides only the hooks shown; every other hook keeps the framework default behaviour.
 */
package com.dravanex.jsbridge

import android.graphics.Bitmap
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import com.yolanda.jsbridgelib.jsbridge.module.JsModule

/**
 * jsbridge（实现见 com.yolanda.jsbridgelib.jsbridge.QNJsbridge），并把页面加载过程交给 ProgressCallback
 */
class QNJsbridge(webView: WebView, callback: ProgressCallback, vararg modules: JsModule) :
    com.yolanda.jsbridgelib.jsbridge.QNJsbridge(webView, *modules) {

    init {
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                callback.onStartLoad()
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                callback.onPageFinished()
            }

            // Only this older overload is overridden. The callback receives the view but not the
            // error code, description or URL.
            @Suppress("DEPRECATION")
            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                callback.onReceivedError(view)
            }

            // super, which would cancel the load, is not called, so the callback must proceed or
            // cancel through handler itself.
            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                callback.onReceivedSslError(view, handler, error)
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                callback.onProgress(newProgress)
            }

            override fun onReceivedTitle(view: WebView?, title: String?) {
                callback.onTitle(title)
            }
        }
    }
}
