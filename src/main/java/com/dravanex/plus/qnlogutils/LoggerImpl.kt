/*
 * Appends timestamped lines to one file per category and day under rootPath/logger. It keeps only
 * the newest maxCacheNum files per category, and can zip one category or the whole logger
 * directory to a path. showLog is the only mutable state and decides whether each line is also
 * sent to Logcat.
 */
package com.dravanex.plus.qnlogutils

import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 按分类写日志文件：rootPath/logger/<category>/<yyyy-MM-dd>.log，每个分类最多保留 maxCacheNum 个文件
 */
class LoggerImpl(private val maxCacheNum: Int, rootPath: String) : Logger {

    private val loggerDir = File(rootPath, "logger")
    private var showLog = true

    override fun recordLog(category: String, msg: Any) {
        // Arrays are joined with spaces, so arrayOf("scan", 3) is logged as "scan 3"; anything
        // else uses toString.
        val text = if (msg is Array<*>) msg.joinToString(" ") else msg.toString()
        val now = Date()
        val dir = File(loggerDir, category)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        // One Date feeds both the file name and the line time, so a line stamped 23:59:59.999
        // never lands in the next day's file.
        val file = File(dir, SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(now) + ".log")
        file.appendText(SimpleDateFormat("HH:mm:ss.SSS", Locale.CHINA).format(now) + " " + text + "\n")
        if (showLog) {
            Log.d(category, text)
        }
        // Names are yyyy-MM-dd.log, so sorting by name sorts by date. With maxCacheNum 5 and seven
        // files, dropLast keeps the five newest and deletes the first two.
        dir.listFiles()?.sortedBy { it.name }?.dropLast(maxCacheNum)?.forEach { it.delete() }
    }

    override fun cleanLog(category: String) {
        FileZipUtils.deleteFile(if (category.isNotEmpty()) File(loggerDir, category) else loggerDir)
    }

    /**
     * complete is called once, synchronously, with false if creating, zipping or cleaning threw.
     */
    override fun moveZipToPath(path: String, category: String, complete: (Boolean) -> Unit) {
        val source = if (category.isNotEmpty()) File(loggerDir, category) else loggerDir
        val success = try {
            if (!source.exists()) {
                source.mkdirs()
            }
            QNLogZipUtils.zip(source.absolutePath, path)
            if (QNLoggerUtils.mDeleteSourceFiles) {
                cleanLog(category)
            }
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
        complete(success)
    }

    override fun setShowLog(showLog: Boolean) {
        this.showLog = showLog
    }
}
