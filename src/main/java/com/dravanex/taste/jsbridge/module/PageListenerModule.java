/*
 * Forwards page pause and resume events into a WebView's JavaScript by passing any arguments to a
 * fixed script function path through the inherited callJsWithWebView.
 */
package com.dravanex.taste.jsbridge.module;

import android.webkit.WebView;

import com.yolanda.jsbridgelib.jsbridge.module.JsListenerModule;

/**
 * <p>PageListenerModule.</p>
 */
public class PageListenerModule extends JsListenerModule {

    public static void onPause(WebView webView, Object... args) {
        callJsWithWebView("QNBridge.page.onPause", webView, args);
    }

    public static void onResume(WebView webView, Object... args) {
        callJsWithWebView("QNBridge.page.onResume", webView, args);
    }

    @Override
    public String getModuleName() {
        // The name "page" matches the middle segment of both function paths called above.
        return "page";
    }
}
