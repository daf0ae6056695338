/*
 * Contract for per-category log storage: append, delete, zip to a path, and a switch for echoing
 * to the console.
 */
package com.dravanex.plus.qnlogutils

/**
 * 日志写入者
 */
interface Logger {
    fun recordLog(category: String, msg: Any)

    fun cleanLog(category: String)

    fun moveZipToPath(path: String, category: String, complete: (Boolean) -> Unit)

    fun setShowLog(showLog: Boolean)
}
