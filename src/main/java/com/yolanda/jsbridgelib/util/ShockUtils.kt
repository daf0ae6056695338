/*
 * Vibrates the device once for a given number of milliseconds: a one-shot effect at default
 * amplitude on API 26 and later, the older duration call below that.
 */
package com.yolanda.jsbridgelib.util

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator

object ShockUtils {

    /**
     * 震动
     * @param time 时长，毫秒
     */
    fun vibrate(context: Context, time: Long) {
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator? ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(time, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            vibrator.vibrate(time)
        }
    }
}
