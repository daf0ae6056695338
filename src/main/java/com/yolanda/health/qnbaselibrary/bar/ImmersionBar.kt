/*
 * Collects status bar options through chained setters on a fresh instance from with(), then
 * applies them all to the Activity's window in init(); nothing touches the window before init.
 * Content is laid out under the status bar and the bar gets the chosen color. Dark status bar
 * icons come from the light-status flag on API 23 and later, or below that from darkening the
 * color.
 */
package com.yolanda.health.qnbaselibrary.bar

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

/**
 * 沉浸式状态栏：内容延伸到状态栏下，设置状态栏颜色与字体深浅；设置项在 init() 时写入窗口
 */
class ImmersionBar private constructor(private val activity: Activity) {

    /**
     * Transparent by default, so without statusBarColorInt the content shows through the bar.
     */
    private var statusBarColor = Color.TRANSPARENT
    private var darkFont = false
    private var darkFontAlpha = 0f
    private var fullScreen = false
    private var fitsSystemWindows = false
    private var keyboardEnable = false

    companion object {
        @JvmStatic
        fun with(activity: Activity): ImmersionBar = ImmersionBar(activity)
    }

    /**
     * @param alpha 系统不支持深色字体时，状态栏颜色向黑色加深的比例
     */
    @JvmOverloads
    fun statusBarDarkFont(isDarkFont: Boolean, alpha: Float = 0f): ImmersionBar {
        darkFont = isDarkFont
        darkFontAlpha = alpha
        return this
    }

    fun fullScreen(isFullScreen: Boolean): ImmersionBar {
        fullScreen = isFullScreen
        return this
    }

    fun keyboardEnable(enable: Boolean): ImmersionBar {
        keyboardEnable = enable
        return this
    }

    fun fitsSystemWindows(fits: Boolean): ImmersionBar {
        fitsSystemWindows = fits
        return this
    }

    fun statusBarColorInt(color: Int): ImmersionBar {
        statusBarColor = color
        return this
    }

    fun transparentStatusBar(): ImmersionBar {
        statusBarColor = Color.TRANSPARENT
        return this
    }

    fun init() {
        val window = activity.window
        // LAYOUT_STABLE with LAYOUT_FULLSCREEN draws content under the status bar without hiding
        // it; fullScreen adds layout under the navigation bar too.
        var uiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        if (fullScreen) {
            uiFlags = uiFlags or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        }
        var color = statusBarColor
        if (darkFont) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                uiFlags = uiFlags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            } else if (darkFontAlpha > 0f) {
                color = blendBlack(color, darkFontAlpha)
            }
        }
        // The translucent flag must be cleared and bar backgrounds drawn by the window for
        // statusBarColor to take effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = color
        if (fullScreen) {
            window.navigationBarColor = Color.TRANSPARENT
        }
        window.decorView.systemUiVisibility = uiFlags
        if (keyboardEnable) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
        // The first child of the content frame takes the fitsSystemWindows setting, and
        // requestApplyInsets asks for insets to be dispatched again so the setting applies now.
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        content?.getChildAt(0)?.let {
            it.fitsSystemWindows = fitsSystemWindows
            it.requestApplyInsets()
        }
    }

    /**
     * Example: color 0x00FF8040 with alpha 0.2 keeps 80% of each channel, giving red 204, green
     * 102 and blue 51, and raises alpha from 0 to 51.
     */
    private fun blendBlack(color: Int, alpha: Float): Int {
        val keep = 1 - alpha
        return Color.argb(
            Color.alpha(color).coerceAtLeast((alpha * 255).toInt()),
            (Color.red(color) * keep).toInt(),
            (Color.green(color) * keep).toInt(),
            (Color.blue(color) * keep).toInt()
        )
    }
}
