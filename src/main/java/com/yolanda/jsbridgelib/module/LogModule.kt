/*
 * Bridges JS to QNLoggerUtils. getLogPath packs logs into a zip named by the current time and
 * reports its local path and a URL, and logRecord writes one log entry.
 */
package com.yolanda.jsbridgelib.module

import com.dravanex.plus.qnlogutils.QNLoggerUtils
import com.yolanda.jsbridgelib.base.BaseJsModule
import com.yolanda.jsbridgelib.common.JsLibrary
import com.yolanda.jsbridgelib.jsbridge.module.JBCallback
import com.yolanda.jsbridgelib.jsbridge.module.JBMap
import com.yolanda.jsbridgelib.jsbridge.module.JSBridgeMethod
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale

class LogModule : BaseJsModule() {

    /**
     * 生成日志压缩包
     */
    @JSBridgeMethod
    fun getLogPath(params: JBMap, success: JBCallback, error: JBCallback) {
        val rootPath = QNLoggerUtils.rootPath + "/logger"
        // Names have second precision, so two calls within the same second produce the same file
        // name.
        val dataName = SimpleDateFormat("yyyy-MM-dd-HH_mm_ss", Locale.CHINA).format(Date())
        val fileName = "$dataName.zip"
        // The parent of rootPath/logger is QNLoggerUtils.rootPath itself, so the zip sits beside
        // the logger folder.
        val path: String = File(rootPath).parent!! + "/" + fileName

        QNLoggerUtils.moveZipToPath(path) { isSuccess ->
            val url = JsLibrary.getTrustServerUrl() + "/" + fileName
            if (isSuccess) {
                val map = HashMap<String, Any>()
                map["url"] = url
                map["path"] = path

                responseSuccess(success, map)
            }
            else {
                responseError(error)
            }
        }
    }


    /**
     * app日志记录
     */
    @JSBridgeMethod
    fun logRecord(params: JBMap, success: JBCallback, error: JBCallback) {
        // Both keys must be present; their values are not otherwise checked.
        if (!params.hasKey("message") || !params.hasKey("type")) {
            responseError(error)
            return
        }

        val type = params.getString("type")
        val message = params.getString("message")

        QNLoggerUtils.recordLog(type, message)
        responseSuccess(success)
    }
}
