/*
 * Base for JS bridge modules. The host injects a Context and a view object through the setters,
 * and subclasses read them back through typed getters. Each subclass supplies its module name and
 * its release logic.
 */
package com.yolanda.jsbridgelib.jsbridge.module;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

import com.yolanda.jsbridgelib.jsbridge.common.IWebView;

/**
 * Js模块
 *
 */
public abstract class JsModule {
    public Context mContext;
    public Object mWebView;

    public void setContext(Context context) {
        mContext = context;
    }

    public void setWebView(Object webView) {
        mWebView = webView;
    }

    public abstract String getModuleName();

    public abstract void onRelease();

    /**
     * The cast throws ClassCastException if the injected context is not an Activity.
     */
    public final Activity getActivity() {
        return (Activity) mContext;
    }

    protected final Context getContext() {
        return mContext;
    }

    /**
     * Only the getter matching the injected object's real type works; the other one throws
     * ClassCastException.
     */
    protected WebView getWebView() {
        return (WebView) mWebView;
    }

    protected IWebView getIWebView() {
        return (IWebView) mWebView;
    }

    protected Object getWebViewObject() {
        return mWebView;
    }
}
