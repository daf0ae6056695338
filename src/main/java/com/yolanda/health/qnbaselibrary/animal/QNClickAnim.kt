/*
 * Press feedback that scales a view to 95% over 100 ms on press and back to full size on release.
 */
package com.yolanda.health.qnbaselibrary.animal

import android.view.View

/**
 * 按下缩小、抬起复原的点击动画
 */
object QNClickAnim {
    private const val SCALE_DOWN = 0.95f
    private const val DURATION = 100L

    fun startAnimDown(view: View) {
        view.animate().scaleX(SCALE_DOWN).scaleY(SCALE_DOWN).setDuration(DURATION).start()
    }

    fun startAnimUp(view: View) {
        view.animate().scaleX(1f).scaleY(1f).setDuration(DURATION).start()
    }
}
