/*
 * Applies a NavigateBean to the Activity window and a TitleBarView. When immersion is 1, content
 * draws under a transparent status bar. Any other value gives a white bar with dark icons. The
 * title bar is then hidden when hidden is 1, or set up with a back button, an optional background
 * colour and an alpha.
 */
package com.yolanda.jsbridgelib.util

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.WindowManager
import com.yolanda.jsbridgelib.R
import com.yolanda.jsbridgelib.bean.NavigateBean
import com.yolanda.jsbridgelib.weight.TitleBarView

object StatusBarUtils {

    fun customizedStatusBar(activity: Activity, bean: NavigateBean, titleBar: TitleBarView) {
        if (bean.immersion == 1) {
            //设置状态栏白色字体
            activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            activity.window.statusBarColor = Color.TRANSPARENT
        } else {
            // The status bar colour takes effect only when the translucent-status flag is off.
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            activity.window.statusBarColor = Color.WHITE
            //设置状态栏黑色字体
            activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        if (bean.hidden == 1) {
            titleBar.visibility = View.GONE
        } else {
            titleBar.setLeftDrawable(R.mipmap.icon_back_black) {
                activity.onBackPressed()
            }
            if (bean.navColor != null) {
                // parseColor throws IllegalArgumentException for text it cannot read, such as
                // "red1". Forms like "#FF0000" are accepted.
                titleBar.setTitleBarBg(Color.parseColor(bean.navColor))
            }
            titleBar.setAlpha(bean.alpha)
        }
    }
}
