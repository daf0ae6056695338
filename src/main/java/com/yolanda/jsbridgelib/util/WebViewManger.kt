package com.yolanda.jsbridgelib.util

import com.yolanda.jsbridgelib.base.CustomWebView

/**
 * Keeps a process-wide list of CustomWebView instances with no duplicates. getWebViewList returns
 * the live list itself, so changes a caller makes to it change the registry.
 */
object WebViewManger {

    private val webData = ArrayList<CustomWebView>()

    fun addWebView(webView: CustomWebView) {
        if (webData.contains(webView)) {
            return
        }
        webData.add(webView)
    }

    fun removeWebView(webView: CustomWebView) {
        webData.remove(webView)
    }

    fun getWebViewList(): ArrayList<CustomWebView> {
        return webData
    }
}
