/*
 * Holds process-wide settings for the H5 bridge and opens its page. init must run first. It stores
 * the context that getImageFilePath, getLibraryServerPath and customUrl read, parses the JSON
 * config, and copies its port and default page. It also hands the preload list to PreloadHelper.
 * start then picks the base URL, preferring a stored customUrl, and launches JsBridgeActivity with
 * the default page.
 */
package com.yolanda.jsbridgelib.common

import android.app.Activity
import android.content.Context
import android.os.Environment
import android.preference.PreferenceManager
import com.google.gson.Gson
import com.yanzhenjie.andserver.framework.config.WebConfig
import com.yolanda.jsbridgelib.bean.H5Config
import com.yolanda.jsbridgelib.server.ServerHelper
import com.yolanda.jsbridgelib.ui.JsBridgeActivity
import com.yolanda.jsbridgelib.util.FileUtils
import com.yolanda.jsbridgelib.util.SharedUtils
import java.io.File

object JsLibrary {

    /**
     * 必须在初始化库的时候设置好
     */
    lateinit var appContext: Context

    lateinit var config: H5Config

    /**
     * Overwritten on every start call.
     */
    var baseUrl = "http://203.0.113.7:7100/h5/jsbridge-debug"

    var port = 8600

    var defaultUrl = "/index.html"

    /**
     * 获取图片的本地存储路径
     */
    fun getImageFilePath(fileName: String = ""): String {
        val imageDir = Environment.DIRECTORY_PICTURES
        // The default name embeds the current millisecond time, as jsLibrary_<millis>.jpeg.
        val defaultName = "jsLibrary_${System.currentTimeMillis()}.jpeg"
        val imageFileName = if (fileName.isNotEmpty()) fileName else defaultName

        val imageDirFile = File(ServerHelper.getServerPath(appContext), imageDir)
        if (!imageDirFile.exists()) {
            imageDirFile.mkdirs()
        }
        // Returns a path relative to the server root, not an absolute file path; for example,
        // fileName a.jpg gives /Pictures/a.jpg.
        return "/$imageDir/$imageFileName"
    }

    fun getLibraryServerPath(): String {
        return ServerHelper.getServerPath(appContext)
    }

    fun getLibraryServerUrl(): String {
        return "http://localhost:$port"
    }

    fun getTrustServerUrl(): String {
        return "http://127.0.0.1:$port"
    }


    /**
     * 相关初始化
     */
    fun init(context: Context, configPath: String) {
        appContext = context

        SharedUtils.init(context)

        val json = FileUtils.getLoadJson(configPath)

        val cfg = Gson().fromJson(json, H5Config::class.java)

        // Gson returns null for empty JSON; then the H5Config() defaults are used, and port,
        // defaultUrl and the preload list keep their previous values.
        if (cfg == null) {
            config = H5Config()
            return
        }
        config = cfg
        port = cfg.port
        defaultUrl = cfg.defaultUrl
        // PreloadHelper first destroys any earlier masks, then records the new marks.
        PreloadHelper.loadPreloadView(config.preloadingPage)
    }

    fun initJsLibServerPath(context: Context?, delegate: WebConfig.Delegate?) {
        ServerHelper.initFile(context, delegate)
    }

    /**
     * 自定义的H5地址，非空时下次start使用它
     */
    var customUrl: String
        get() = PreferenceManager.getDefaultSharedPreferences(appContext).getString("custom_url", "") ?: ""
        set(url) {
        PreferenceManager.getDefaultSharedPreferences(appContext)
            .edit()
            .run {
                putString("custom_url", url)
                apply()
            }
    }

    /**
     * 外部调用接口，打开本地的HTML界面
     *
     * @param activity
     * @param path  本地html路径,有默认值
     */
    fun start(activity: Activity, baseUrl: String, path: String = "", listener: () -> Unit = {}) {
        // A non-empty stored customUrl wins over the argument; an empty path keeps the current
        // defaultUrl.
        this.baseUrl = customUrl.ifEmpty { baseUrl }
        if (path.isNotEmpty()) this.defaultUrl = path
        JsBridgeActivity.startAction(activity, defaultUrl)
        // The listener runs right after the launch request, not when the page has loaded.
        listener()
    }

}
