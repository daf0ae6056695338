/*
 * Single-argument log calls forward to the two-argument overloads, using the shared, reassignable
 * TAG as the title.
 */
package com.yolanda.jsbridgelib.util

object LogUtils {

    var TAG = "JsLibrary"

    fun d(content: String?) {
        d(TAG, content)
    }

    fun d(title: String?, content: String?) {
    }

    fun e(content: String?) {
        e(TAG, content)
    }


    fun e(title: String?, content: String?) {
    }

}
