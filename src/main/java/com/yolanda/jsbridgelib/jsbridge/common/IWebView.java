/*
 * Lets a non-system web view receive bridge scripts through JBUtils.evaluate.
 */
package com.yolanda.jsbridgelib.jsbridge.common;

import android.webkit.ValueCallback;

/**
 * 非系统WebView（自定义内核）接入jsbridge时实现的接口
 */
public interface IWebView {

    void evaluateJavascript(String script, ValueCallback<String> resultCallback);
}
