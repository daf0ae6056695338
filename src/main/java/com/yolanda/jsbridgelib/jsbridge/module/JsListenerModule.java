/*
 * Gives listener-type JS bridge modules two static helpers that forward a JavaScript call to
 * JBUtils.callJsMethod, one for a plain WebView and one for an IWebView, and makes onRelease a
 * no-op because such modules hold nothing to free.
 */
package com.yolanda.jsbridgelib.jsbridge.module;

import android.text.TextUtils;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.yolanda.jsbridgelib.jsbridge.JBUtils;
import com.yolanda.jsbridgelib.jsbridge.common.IWebView;

/**
 * 相对于JsModule，JsListenerModule将IWebView封装了一道
 *
 */
public abstract class JsListenerModule extends JsModule {
    /**
     * 暴露给子类调用Js的方法
     *
     * @param methodName js方法名称
     * @param data       参数，随着methodName的数量而改变，可为空
     */
    protected static final void callJsWithWebView(@NonNull String methodName, @NonNull WebView webView, @Nullable Object... data) {
        // A null or empty method name or a null view makes the call quietly do nothing, despite
        // the NonNull hints, so callers get no error in that case.
        if (!TextUtils.isEmpty(methodName) && webView != null) {
            JBUtils.callJsMethod(methodName, webView, data);
        }
    }

    /**
     * 暴露给子类调用Js的方法
     *
     * @param methodName js方法名称
     * @param data       参数，随着methodName的数量而改变，可为空
     */
    protected static final void callJsWithIWebView(@NonNull String methodName, @NonNull IWebView iWebView, @Nullable Object... data) {
        // Same guard as above, for an IWebView instead of a WebView.
        if (!TextUtils.isEmpty(methodName) && iWebView != null) {
            JBUtils.callJsMethod(methodName, iWebView, data);
        }
    }

    /**
     * 监听模块没有需要释放的内容
     */
    @Override
    public void onRelease() {
    }
}
