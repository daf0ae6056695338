/*
 * Passes log messages unchanged to QNLoggerUtils, giving each category a fixed tag: H5 page
 * loading, voice playback and other. Each category has a recordLog variant, and the H5 and voice
 * categories also have d and e variants.
 */
package com.dravanex.taste.log

import com.dravanex.plus.qnlogutils.QNLogConstant
import com.dravanex.plus.qnlogutils.QNLoggerUtils

/**
 * 日志拦截器
 */
object LogInterceptor {

    /****** H5 load js日志 ******/
    /**
     * H5日志写文件
     */
    fun logAndWirteH5(vararg msg: String) {
        QNLoggerUtils.recordLog(QNLogConstant.TAG_H5, *msg)
    }

    /**
     * H5日志输出
     */
    fun logH5D(vararg msg: String) {
        QNLoggerUtils.d(QNLogConstant.TAG_H5, *msg)
    }

    /**
     * H5日志输出
     */
    fun logH5E(vararg msg: String) {
        QNLoggerUtils.e(QNLogConstant.TAG_H5, *msg)
    }


    /****** 语音播放日志 ******/
    /**
     * 语音日志写文件
     */
    fun logAndWirteVoice(vararg msg: String) {
        QNLoggerUtils.recordLog(QNLogConstant.TAG_VOICE, *msg)
    }

    /**
     * 语音日志输出
     */
    fun logVoiceD(vararg msg: String) {
        QNLoggerUtils.d(QNLogConstant.TAG_VOICE, *msg)
    }

    /**
     * 语音日志输出
     */
    fun logVoiceE(vararg msg: String) {
        QNLoggerUtils.e(QNLogConstant.TAG_VOICE, *msg)
    }


    /****** 其它日志 ******/
    /**
     * 其他日志写文件
     */
    fun logAndWirteOther(vararg msg: String) {
        // The other category has only this recordLog variant, with no d or e counterpart.
        QNLoggerUtils.recordLog(QNLogConstant.TAG_OTHER, *msg)
    }

}
