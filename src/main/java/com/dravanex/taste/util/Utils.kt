/*
 * Screen helpers that read display metrics from an Activity and convert dp to pixels.
 */
package com.dravanex.taste.util

import android.app.Activity
import android.content.Context
import android.util.DisplayMetrics

object Utils {

    /**
     * 获取屏幕尺寸
     */
    fun getScreenPix(activity: Activity?): DisplayMetrics {
        val displayMetrics = DisplayMetrics()
        // A null activity returns an unfilled DisplayMetrics.
        activity?.windowManager?.defaultDisplay?.getMetrics(displayMetrics)
        return displayMetrics
    }

    /**
     * dp 转 px
     */
    fun dp2px(context: Context?, dpValue: Float): Int {
        val scale = context?.resources?.displayMetrics?.density ?: 1f
        // Adding 0.5 rounds to nearest: 10dp at density 2.75 gives 27.5 + 0.5 = 28px; a null
        // context uses density 1.
        return (dpValue * scale + 0.5f).toInt()
    }
}
