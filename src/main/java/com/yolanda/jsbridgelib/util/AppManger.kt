/*
 * Process-wide list of activities in the order added, used to read them by index and to finish one
 * or all.
 */
package com.yolanda.jsbridgelib.util

import android.app.Activity

/**
 * 页面栈管理，栈顶为最后加入的页面
 */
object AppManger {

    private val activityStack = ArrayList<Activity>()

    fun addActivity(activity: Activity) {
        activityStack.add(activity)
    }

    /**
     * 移出栈并结束页面
     */
    fun finishActivity(activity: Activity) {
        activityStack.remove(activity)
        if (!activity.isFinishing) {
            activity.finish()
        }
    }

    fun getSize(): Int {
        return activityStack.size
    }

    fun getActivity(index: Int): Activity? {
        return activityStack.getOrNull(index)
    }

    /**
     * 退出应用，结束所有页面
     */
    fun appExit() {
        // Finishing runs over a copy, so the list can change during finish without breaking the
        // loop; it is emptied afterwards.
        ArrayList(activityStack).forEach {
            it.finish()
        }
        activityStack.clear()
    }
}
