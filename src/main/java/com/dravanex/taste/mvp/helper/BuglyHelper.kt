/*
 * Starts Bugly crash reporting and tags reports with a user id, both only when
 * BaseApplication.hasInitSDK is true. init passes the application instance with debug turned off,
 * then calls setBuglyId. setBuglyId can also be called alone to re-tag reports, and it skips an
 * empty id.
 */
package com.dravanex.taste.mvp.helper

import android.os.Build

import com.dravanex.taste.application.BaseApplication
import com.dravanex.taste.db.SystemConfigRepositoryImpl
import com.dravanex.taste.log.LogInterceptor
import com.tencent.bugly.crashreport.CrashReport

object BuglyHelper {

    fun init() {
        if (!BaseApplication.hasInitSDK) return
        val appContext = BaseApplication.instance
        val appId = "YOUR_BUGLY_APP_ID"
        val isDebug = false
        CrashReport.initCrashReport(appContext, appId, isDebug)
        setBuglyId()
    }

    fun setBuglyId() {
        if (!BaseApplication.hasInitSDK) return
        val userId = SystemConfigRepositoryImpl.getStringValue("userId", Build.MODEL)
        if (userId.isNotEmpty()) {
            LogInterceptor.logAndWirteH5("设置buglyID $userId")
            CrashReport.setUserId(userId)
        }
    }

}
