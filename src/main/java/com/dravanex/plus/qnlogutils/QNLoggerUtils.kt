/*
 * Buffers log entries in a concurrent queue and writes them to a file logger from one background
 * thread, and zips and uploads the stored logs. init creates the LoggerImpl, keeps rootPath and
 * starts the writer thread, so it must run before queued entries are written or files can be
 * moved. recordLog and cleanLog only enqueue or delegate, and the thread drains the queue into the
 * logger. release clears the run flag so the thread exits, and a later init restarts it.
 */
package com.dravanex.plus.qnlogutils

import android.os.Build
import android.util.Log
import com.qiniu.android.common.Zone
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue

object QNLoggerUtils {

    const val TAG = "QNLoggerUtils"
    var mDeleteSourceFiles = false
        private set
    var isShowLog = true
    var rootPath = ""
    private var logger: Logger? = null
    private var USER_LOGO = ""
    private var APP_NAME = ""
    private var PHONE_MODEL = Build.BRAND + "_" + Build.MODEL

    private val queue : ConcurrentLinkedQueue<Pair<String, Any>> by lazy { ConcurrentLinkedQueue<Pair<String, Any>>() }
    private fun createThread() {
        Thread {
            if (isShowLog) {
                Log.e(TAG, "日志线程开启")
            }
            try {
                // The loop polls until release clears the flag, and any entries still queued at
                // that point stay unwritten.
                while (needThreadRun) {
                    if (!queue.isEmpty()) {
                        queue.poll()?.let {
                            synchronized(it) {
                                logger?.recordLog(it.first, it.second)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Any exception ends the loop, so the thread stops after this single entry is
                // written straight to the logger.
                logger?.recordLog(TAG, "线程记录日志异常：$e")
            }
            if (isShowLog) {
                Log.e(TAG, "日志线程结束")
            }
        }.start()
    }

    /**
     * category and fileName 可以按照你们自身业务自定义， 主要用于搜索和查找文件
     */
    fun uploadLogFile(category: String = "",
                      fileName: String = "",
                      nameSpace: String = QNLogConstant.NAME_SPACE,
                      zone: Zone? = null): Observable<String> =  Observable.just("")
            .subscribeOn(Schedulers.io())
            .flatMap {
                // With rootPath "/a" and category "net", the logs are in "/a/logger/net" and the
                // zip goes to "/a/logger/<name>.zip". Without a category, the zip goes to
                // "/a/<name>.zip".
                val zipFilePath = if (category.isNotEmpty()) "$rootPath/logger/$category" else "$rootPath/logger"
                val timeStamp = SimpleDateFormat("yyyy-MM-dd-HH_mm_ss", Locale.CHINA).format(Date())
                // The default name uses the values from setUserInfo and the device brand and
                // model, so setUserInfo should be called before the upload.
                val zipFileName = if (fileName == "")  USER_LOGO + "-" + APP_NAME + "-" + PHONE_MODEL + "-" + timeStamp + ".zip" else fileName
                val zipFileNamePath = File(zipFilePath).parent + "/" + zipFileName;
                // The completion callback is ignored, and the upload starts right after this call
                // returns.
                moveZipToPath(zipFileNamePath, category) { }
                QNLogUploader.uploadLogFile(zipFilePath, zipFileNamePath, nameSpace, zone)
            }.observeOn(AndroidSchedulers.mainThread())

    @Volatile
    private var needThreadRun = true
    fun release() {
        needThreadRun = false
    }

    /**
     * category 可以按照你们自身业务自定义， 主要用于搜索和查找文件
     */
    fun cleanLog(category: String = "") {
        try {
            logger?.cleanLog(category)
        } catch (e: Exception) {
            // A failure is queued as a log entry under "cleanLog" instead of being thrown to the
            // caller.
            queue.add(Pair("cleanLog", "清除日志失败： $e"))
        }
    }

    /**
     * category 可以按照你们自身业务自定义， 主要用于搜索和查找文件
     */
    fun recordLog(category: String = "Default", vararg msg: String) {
        // The vararg array is queued as one value and written later by the background thread.
        queue.add(Pair(category, msg))
    }

    /**
     * category 可以按照你们自身业务自定义， 主要用于搜索和查找文件
     */
    fun moveZipToPath(path: String, category: String = "", complete: (Boolean) -> Unit) {
        // Before init the logger is null, so nothing moves and complete is never called.
        logger?.moveZipToPath(path, category, complete)
    }

    /**
     * @param rootPath log日志存储的根目录
     * @param maxCacheNum 存储条数
     * @param deleteSourceFiles  true： 删除源日志文件， false ：保留日志文件
     */
    fun init(
            maxCacheNum: Int,
            rootPath: String,
            deleteSourceFiles: Boolean = false,
    ) {
        // Each call starts a new writer thread.
        needThreadRun = true
        this.rootPath = rootPath
        logger = LoggerImpl(maxCacheNum, rootPath)
        logger?.setShowLog(isShowLog)
        this.mDeleteSourceFiles = deleteSourceFiles
        createThread()
    }

    fun d(tag: String, vararg msg: Any) {
        if (isShowLog) {
            Log.d(tag, getString(msg))
        }
    }

    fun e(tag: String, vararg msg: Any) {
        if (isShowLog) {
            Log.e(tag, getString(msg))
        }
    }

    fun setUserInfo(userLogo: String, appName: String) {
        USER_LOGO = userLogo
        APP_NAME = appName
    }

    /**
     * Each item is followed by a space, and nested arrays are flattened one level, so ("a",
     * arrayOf(1, 2)) gives "a 1 2 ".
     */
    fun getString(messages: Array<out Any>): String {
        val builder = StringBuilder()
        messages.forEach {
            if (it is Array<*>) {
                it.forEach { item ->
                    builder.append(item.toString())
                    builder.append(' ')
                }
            } else {
                builder.append(it.toString())
                builder.append(' ')
            }
        }
        return builder.toString()
    }
}
