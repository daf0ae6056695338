/*
 * A FrameLayout title bar holding a single image view at its start edge, vertically centred.
 * setLeftDrawable sets that view's icon and click action together, and the bar's background colour
 * is set separately.
 */
package com.yolanda.jsbridgelib.weight

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView

/**
 * 功能描述  统一标题栏，左侧返回键
 */
class TitleBarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val leftIv = ImageView(context).apply {
        // 48 dp in pixels: at density 2.0 the icon box is 96 px square.
        val size = (48 * resources.displayMetrics.density).toInt()
        layoutParams = LayoutParams(size, size, Gravity.START or Gravity.CENTER_VERTICAL)
        scaleType = ImageView.ScaleType.CENTER
    }

    init {
        addView(leftIv)
    }

    fun setLeftDrawable(resId: Int, listener: () -> Unit) {
        leftIv.setImageResource(resId)
        leftIv.setOnClickListener { listener() }
    }

    fun setTitleBarBg(color: Int) {
        setBackgroundColor(color)
    }
}
