/*
 * Reads string resources through the application instance; a null instance throws
 * NullPointerException.
 */
package com.yolanda.health.qnbaselibrary.utils

import com.dravanex.taste.application.BaseApplication

/**
 * 读取字符串资源
 */
object QNStringUtils {

    fun getString(resId: Int): String {
        return BaseApplication.getInstance()!!.getString(resId)
    }
}
