/*
 * Sets up the app when its process starts. It stores itself as the shared instance, opens the
 * database, copies the page configuration out of assets and hands it to JsLibrary. It then starts
 * file logging and tells CustomWebView which bridge modules and which camera and scanner
 * activities to use. A lifecycle callback keeps the list of live activities and posts foreground
 * and background events as the count of started activities moves away from or back to zero.
 * Third-party SDKs start later, through initThirdSDK.
 */
package com.dravanex.taste.application

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.dravanex.greendao.api.DBManger
import com.dravanex.plus.qnlogutils.FileZipUtils
import com.dravanex.plus.qnlogutils.QNLoggerUtils
import com.dravanex.qnble.utils.QNLogUtils
import com.dravanex.taste.eventbus.BusMsgModel
import com.dravanex.taste.eventbus.EventBusHelper
import com.dravanex.taste.jsbridge.module.CameraEventModule
import com.dravanex.taste.jsbridge.module.DataPointModule
import com.dravanex.taste.jsbridge.module.MeasureModule
import com.dravanex.taste.jsbridge.module.OtherModule
import com.dravanex.taste.jsbridge.module.ShareModule
import com.dravanex.taste.jsbridge.module.StorageModule
import com.dravanex.taste.jsbridge.module.TTSModule
import com.dravanex.taste.jsbridge.module.ThirdModule
import com.dravanex.taste.mvp.activity.HtmlCameraXActivity
import com.dravanex.taste.mvp.activity.ScanBarCodeActivity
import com.dravanex.taste.mvp.helper.BuglyHelper
import com.dravanex.taste.util.ExternalLogImpl
import com.dravanex.taste.util.WxUtils
import com.yolanda.jsbridgelib.base.CustomWebView
import com.yolanda.jsbridgelib.common.JsLibrary
import java.io.File

class BaseApplication : Application() {

    companion object {
        /** H5 配置文件（assets 中），启动时复制到 filesDir 后交给 JsLibrary */
        private const val H5_CONFIG_FILE = "h5_config.json"

        /**
         * Renames the getter for Java callers to instanceOrNull, so it does not clash with the
         * explicit getInstance below; Kotlin callers still read instance.
         */
        @get:JvmName("instanceOrNull")
        var instance: BaseApplication? = null
            private set

        @JvmStatic
        fun getInstance(): BaseApplication? = instance

        /** 存活的 Activity，按创建顺序 */
        val activityList: MutableList<Activity> = mutableListOf()

        /** 第三方SDK是否已初始化（用户同意隐私协议后由 H5 触发） */
        var hasInitSDK = false

        /**
         * 初始化第三方SDK：Bugly、微信注册；统计事件在 hasInitSDK 后才上报
         */
        @JvmStatic
        fun initThirdSDK() {
            // The flag is set before Bugly and WeChat start, and WeChat registration is skipped
            // while no application instance exists.
            hasInitSDK = true
            BuglyHelper.init()
            instance?.let { WxUtils.registerToWX(it) }
        }
    }

    /** 处于 started 状态的 Activity 数，用于判断前后台 */
    private var startedCount = 0

    override fun onCreate() {
        super.onCreate()
        // Set before any other step, so those steps and anything they start can reach the
        // application through instance.
        instance = this
        registerActivityLifecycleCallbacks(lifecycleCallbacks)

        DBManger.getInstance().init(this)

        // The config is copied into filesDir first, because JsLibrary.init is given the path of
        // that copy and not the asset.
        FileZipUtils.copyAssetAndWrite(this, H5_CONFIG_FILE, filesDir.absolutePath)
        JsLibrary.init(this, File(filesDir, H5_CONFIG_FILE).absolutePath)

        val externalLog = ExternalLogImpl()
        // Runs after JsLibrary.init, since the log location comes from
        // JsLibrary.getLibraryServerPath.
        QNLoggerUtils.init(externalLog.maxFileSave(), JsLibrary.getLibraryServerPath())
        QNLogUtils.setExternalLogListener(externalLog)

        CustomWebView.exModuleClasses = arrayOf(
            StorageModule::class.java,
            TTSModule::class.java,
            ShareModule::class.java,
            DataPointModule::class.java,
            OtherModule::class.java,
            ThirdModule::class.java,
            CameraEventModule::class.java,
            MeasureModule::class.java
        )
        // The unchecked casts only widen the class type to fit the Class<Activity> fields, hence
        // the suppressions.
        @Suppress("UNCHECKED_CAST")
        CustomWebView.cameraClazz = HtmlCameraXActivity::class.java as Class<Activity>
        @Suppress("UNCHECKED_CAST")
        CustomWebView.qrcodeClazz = ScanBarCodeActivity::class.java as Class<Activity>
    }

    /**
     * Initialized when the application object is constructed, so it already exists when onCreate
     * registers it.
     */
    private val lifecycleCallbacks = object : ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            activityList.add(activity)
        }

        override fun onActivityStarted(activity: Activity) {
            // Example: A starts (count 1, foreground event), B starts (2), A stops (1), B stops
            // (0, background event). Moving between activities posts nothing as long as the next
            // one starts before the previous one stops.
            startedCount++
            if (startedCount == 1) {
                EventBusHelper.post(BusMsgModel.ACTION_APP_ENTER_FOREGROUND)
            }
        }

        override fun onActivityResumed(activity: Activity) {}

        override fun onActivityPaused(activity: Activity) {}

        override fun onActivityStopped(activity: Activity) {
            startedCount--
            if (startedCount == 0) {
                EventBusHelper.post(BusMsgModel.ACTION_APP_ENTER_BACKGROUND)
            }
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

        override fun onActivityDestroyed(activity: Activity) {
            activityList.remove(activity)
        }
    }
}
