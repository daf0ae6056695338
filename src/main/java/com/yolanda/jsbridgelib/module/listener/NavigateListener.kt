/*
 * Opens a NavigateBean page from an activity, optionally clearing the task first.
 */
package com.yolanda.jsbridgelib.module.listener

import android.app.Activity

import com.yolanda.jsbridgelib.bean.NavigateBean

interface NavigateListener {
    fun navigateAndClear(activity: Activity, bean: NavigateBean)
    fun navigateTo(activity: Activity, bean: NavigateBean)
}
