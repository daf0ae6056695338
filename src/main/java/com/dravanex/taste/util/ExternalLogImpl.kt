/*
 * Forwards log lines from the BLE library's external-log listener to QNLoggerUtils under the BLE
 * tag.
 */
package com.dravanex.taste.util

import com.dravanex.plus.qnlogutils.QNLogConstant
import com.dravanex.plus.qnlogutils.QNLoggerUtils
import com.dravanex.qnble.utils.QNExternalLogListener

/**
 * Describe：外部日志记录实现
 */
class ExternalLogImpl : QNExternalLogListener {

    override fun onExternalLog(str: String?) {
        // Null lines are dropped.
        str?.let { QNLoggerUtils.recordLog(QNLogConstant.TAG_BLE, str) }
    }

    override fun maxFileSave(): Int = 7
}
