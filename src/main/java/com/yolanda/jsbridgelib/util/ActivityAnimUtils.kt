/*
 * Maps a direction keyword to a pair of enter and exit slide animations and applies them with
 * overridePendingTransition. The platform uses that call only when it comes right after
 * startActivity or finish, so callers have to call this at that point.
 */
package com.yolanda.jsbridgelib.util

import android.app.Activity

import com.yolanda.jsbridgelib.R

class ActivityAnimUtils {


    companion object {
        /**
         * @param type
         * bottom 下进上出
         * top 上进下出
         * left 左进右出
         * right 右进左出
         */
        fun setOverridePendingTransition(activity: Activity, type: String?) {
            // A null type leaves the system's default transition in place. Any unknown non-null
            // string falls to the else branch instead.
            if (type == null) return
            when (type) {
                "bottom" -> {
                    activity.overridePendingTransition(
                        R.anim.slide_bottom_in,
                        R.anim.slide_top_out
                    )
                }

                "top" -> {
                    activity.overridePendingTransition(
                        R.anim.slide_top_in,
                        R.anim.slide_bottom_out
                    )
                }

                "left" -> {
                    activity.overridePendingTransition(
                        R.anim.slide_left_in,
                        R.anim.slide_right_out
                    )
                }

                "right" -> {
                    activity.overridePendingTransition(
                        R.anim.slide_right_in,
                        R.anim.slide_left_out
                    )
                }

                else -> {
                    // Same pair as "right", so an unknown value such as "fade" still slides in
                    // from the right.
                    activity.overridePendingTransition(
                        R.anim.slide_right_in,
                        R.anim.slide_left_out
                    )
                }
            }
        }
    }


}
