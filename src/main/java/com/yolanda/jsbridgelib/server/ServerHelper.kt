/*
 * Resolves the JsLibrary folder under the app's files directory, creates it when absent and
 * registers it as a storage website; also serializes objects to JSON with Gson.
 */
package com.yolanda.jsbridgelib.server

import android.content.Context

import com.google.gson.Gson
import com.yanzhenjie.andserver.framework.config.WebConfig
import com.yanzhenjie.andserver.framework.website.StorageWebsite

import java.io.File

object ServerHelper {
    const val JS_SERVER_PATH = "JsLibrary"

    fun getServerPath(context: Context?): String {
        // With a null context the parent is null, so the path is just JsLibrary resolved against
        // the working directory.
        return File(context?.filesDir, JS_SERVER_PATH).absolutePath
    }

    fun initFile(context: Context?, delegate: WebConfig.Delegate?) {
        val serverPath = getServerPath(context)
        val file = File(serverPath)
        if (!file.exists()) {
            file.mkdirs()
        }
        delegate?.addWebsite(StorageWebsite(serverPath))
    }

    /**
     * obj转成json
     */
    fun toJson(obj: Any): String {
        val gson = Gson()
        return gson.toJson(obj)
    }
}
