/*
 * Category names for log files, plus the upload space name passed to the uploader.
 */
package com.dravanex.plus.qnlogutils

/**
 * 日志分类与上传空间
 */
object QNLogConstant {
    val TAG_H5 = "H5"
    val TAG_BLE = "BLE"
    val TAG_VOICE = "VOICE"
    val TAG_OTHER = "OTHER"

    /** 日志上传的七牛空间 */
    val NAME_SPACE = "app-log"
}
