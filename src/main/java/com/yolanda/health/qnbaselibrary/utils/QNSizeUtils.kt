/*
 * Converts dp to pixels with the system display density, rounding to nearest.
 */
package com.yolanda.health.qnbaselibrary.utils

import android.content.res.Resources

/**
 * 尺寸转换
 */
object QNSizeUtils {

    fun dp2px(dpValue: Float): Int {
        return (dpValue * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
    }
}
