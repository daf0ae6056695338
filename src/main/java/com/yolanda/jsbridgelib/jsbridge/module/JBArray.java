/*
 * Read-only view over a JSON array from the page; nested objects and arrays come back wrapped,
 * carrying the same view so their callbacks can answer.
 */
package com.yolanda.jsbridgelib.jsbridge.module;

import org.json.JSONArray;

/**
 * 页面传入的JSON数组参数，元素取值规则同 JBMap。toString 为JSON文本。
 */
public class JBArray {
    private final JSONArray json;
    private final Object webView;

    public JBArray(JSONArray json, Object webView) {
        this.json = json;
        this.webView = webView;
    }

    public int size() {
        return json.length();
    }

    public Object get(int index) {
        // An out-of-range index and JSON null both give null.
        return JBMap.wrap(json.opt(index), webView);
    }

    public String getString(int index) {
        Object value = get(index);
        return value == null ? null : value.toString();
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
