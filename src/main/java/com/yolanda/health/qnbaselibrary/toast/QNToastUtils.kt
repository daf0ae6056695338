/*
 * Shows short or long toasts with the application instance as context, and shows nothing while
 * BaseApplication.instance is null.
 */
package com.yolanda.health.qnbaselibrary.toast

import android.widget.Toast
import com.dravanex.taste.application.BaseApplication

/**
 * 应用级 Toast
 */
object QNToastUtils {

    fun showShort(msg: String) {
        show(msg, Toast.LENGTH_SHORT)
    }

    fun showLong(msg: String) {
        show(msg, Toast.LENGTH_LONG)
    }

    private fun show(msg: String, duration: Int) {
        BaseApplication.instance?.let { Toast.makeText(it, msg, duration).show() }
    }
}
