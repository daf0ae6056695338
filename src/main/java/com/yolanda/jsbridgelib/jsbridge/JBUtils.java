/*
 * Turns a method name and arguments into a JavaScript call string and runs it in a page. buildJs
 * joins each argument's toJsValue form inside parentheses, and evaluate moves to the main thread
 * before calling evaluateJavascript on a WebView or an IWebView. JBCallback reuses buildJs and
 * evaluate with CALLBACK_FUNCTION to answer the page.
 */
package com.yolanda.jsbridgelib.jsbridge;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.yolanda.jsbridgelib.jsbridge.common.IWebView;
import com.yolanda.jsbridgelib.jsbridge.module.JBArray;
import com.yolanda.jsbridgelib.jsbridge.module.JBMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 向页面发送js的工具：所有发往页面的js都经过 evaluate，在主线程用 evaluateJavascript 执行
 */
public class JBUtils {
    /** 页面接收回调的全局函数：QNBridgeCallback(回调id, 参数...) */
    public static final String CALLBACK_FUNCTION = "QNBridgeCallback";

    public static void callJsMethod(String methodName, WebView webView, Object... data) {
        evaluate(webView, buildJs(methodName, data));
    }

    public static void callJsMethod(String methodName, IWebView iWebView, Object... data) {
        evaluate(iWebView, buildJs(methodName, data));
    }

    /**
     * 生成 methodName(参数1,参数2...)
     */
    public static String buildJs(String methodName, Object... data) {
        // Example: buildJs("f", "a", 1, true) gives f("a",1,true); null or empty data gives f().
        StringBuilder js = new StringBuilder(methodName).append('(');
        if (data != null) {
            for (int i = 0; i < data.length; i++) {
                if (i > 0) js.append(',');
                js.append(toJsValue(data[i]));
            }
        }
        return js.append(')').toString();
    }

    /**
     * 参数转成js值：字符串加引号，数字和布尔原样，Map和对象转JSON
     */
    public static String toJsValue(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof CharSequence) {
            // JSONObject.quote escapes quotes, backslashes and control characters, so text such as
            // a"b stays one string literal.
            return JSONObject.quote(value.toString());
        }
        if (value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }
        // These already print as JSON text, so their toString is used as is.
        if (value instanceof JSONObject || value instanceof JSONArray || value instanceof JBMap
                || value instanceof JBArray || value instanceof JsonElement) {
            return value.toString();
        }
        // Anything else is serialized by Gson, so an object with fields becomes a JSON object.
        return new Gson().toJson(value);
    }

    /**
     * 在主线程把js交给页面
     */
    public static void evaluate(final Object webView, final String js) {
        // Off the main thread the call reposts itself to the main looper and returns, so the
        // script runs later.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    evaluate(webView, js);
                }
            });
            return;
        }
        // Objects of any other type are ignored without error.
        if (webView instanceof WebView) {
            ((WebView) webView).evaluateJavascript(js, null);
        } else if (webView instanceof IWebView) {
            ((IWebView) webView).evaluateJavascript(js, null);
        }
    }
}
