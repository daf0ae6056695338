/*
 * A FrameLayout that keeps the back key for itself: on release it runs the listener from
 * setBackListener and consumes the event, while other keys dispatch normally.
 */
package com.yolanda.jsbridgelib.weight

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.widget.FrameLayout

/**
 * 功能描述  悬浮窗根布局，拦截返回键
 */
class WindowLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private var backListener: (() -> Unit)? = null

    fun setBackListener(listener: () -> Unit) {
        backListener = listener
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only the release is caught; the matching key-down still goes to super.
        if (event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
            backListener?.invoke()
            return true
        }
        return super.dispatchKeyEvent(event)
    }
}
