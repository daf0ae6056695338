/*
 * Read-only view over a JSON object from the page. get wraps nested values through wrap, typed
 * getters fall back to 0 or false on absent keys, and getCallback turns an id stored under a key
 * into a JBCallback bound to the same view. wrap is shared with JBArray and with the bridge's
 * argument conversion.
 */
package com.yolanda.jsbridgelib.jsbridge.module;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 页面传入的JSON对象参数。取值时嵌套对象为 JBMap，数组为 JBArray，回调按回调id取成 JBCallback；
 * 没有的键返回 null / 0 / false。toString 为JSON文本。
 */
public class JBMap {
    private final JSONObject json;
    private final Object webView;

    public JBMap(JSONObject json, Object webView) {
        this.json = json;
        this.webView = webView;
    }

    public static Object wrap(Object value, Object webView) {
        // JSON null and absent values both become null, so callers need not check JSONObject.NULL.
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONObject) {
            return new JBMap((JSONObject) value, webView);
        }
        if (value instanceof JSONArray) {
            return new JBArray((JSONArray) value, webView);
        }
        return value;
    }

    public boolean hasKey(String key) {
        return json.has(key);
    }

    public Object get(String key) {
        return wrap(json.opt(key), webView);
    }

    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }

    public int getInt(String key) {
        // Numeric strings are converted and decimals truncated; values that cannot be converted
        // give 0.
        return json.optInt(key);
    }

    public long getLong(String key) {
        return json.optLong(key);
    }

    public double getDouble(String key) {
        return json.optDouble(key, 0);
    }

    public boolean getBoolean(String key) {
        return json.optBoolean(key);
    }

    public JBMap getJBMap(String key) {
        Object value = get(key);
        return value instanceof JBMap ? (JBMap) value : null;
    }

    public JBArray getJBArray(String key) {
        Object value = get(key);
        return value instanceof JBArray ? (JBArray) value : null;
    }

    public JBCallback getCallback(String key) {
        // A numeric id also works, since getString turns 12 into "12"; an absent or JSON null key
        // gives null rather than a callback that does nothing.
        String callbackId = getString(key);
        return callbackId == null ? null : new JBCallback(callbackId, webView);
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
