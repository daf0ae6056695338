/*
 * Common contract for the speech engines: instance holds the engine, read speaks text,
 * releaseTtsController frees the engine.
 */
package com.dravanex.taste.speech.tts

import android.content.Context

import com.tencent.qcloudtts.exception.TtsNotInitializedException

/**
 * 统一TtsController接口
 */
interface TtsController<T> {

    var instance: T?

    /**
     * TTS初始化
     */
    fun initTtsController(ctx: Context)

    /**
     * TTS播放
     */
    @Throws(TtsNotInitializedException::class)
    fun read(ctx: Context, text: String)

    /**
     * 释放资源
     */
    fun releaseTtsController()
}
