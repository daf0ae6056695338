/*
 * Holds a page callback id and the view to answer through; apply sends the id as the first
 * argument of the page's global callback function.
 */
package com.yolanda.jsbridgelib.jsbridge.module;

import com.yolanda.jsbridgelib.jsbridge.JBUtils;

/**
 * 页面传入的回调：页面传的是回调id，apply 时在主线程执行 QNBridgeCallback("id", 参数...)
 */
public class JBCallback {
    private final String callbackId;
    private final Object webView;

    public JBCallback(String callbackId, Object webView) {
        this.callbackId = callbackId;
        this.webView = webView;
    }

    /**
     * 回调页面，页面没有传回调时不做任何事
     */
    public void apply(Object... args) {
        if (callbackId == null) {
            return;
        }
        // Example: id "cb1" with args (0, "ok") builds QNBridgeCallback("cb1",0,"ok").
        Object[] data = new Object[args.length + 1];
        data[0] = callbackId;
        System.arraycopy(args, 0, data, 1, args.length);
        JBUtils.evaluate(webView, JBUtils.buildJs(JBUtils.CALLBACK_FUNCTION, data));
    }
}
