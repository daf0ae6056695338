/*
 * Speaks text with Huawei ML Kit's MLTtsEngine, configured for online Mandarin synthesis with a
 * fixed female voice. The engine is built lazily on the first read. Each read registers the
 * callback again and speaks with QUEUE_FLUSH, which replaces whatever is queued. Only callback
 * events 1 and 4 become "start" and "end" posts. Release stops the engine, shuts it down and nulls
 * it, so the next read builds a new one.
 */
package com.dravanex.taste.speech.tts

import android.content.Context
import android.os.Bundle
import android.util.Pair

import com.huawei.hms.mlsdk.tts.MLTtsAudioFragment
import com.huawei.hms.mlsdk.tts.MLTtsCallback
import com.huawei.hms.mlsdk.tts.MLTtsConfig
import com.huawei.hms.mlsdk.tts.MLTtsEngine
import com.huawei.hms.mlsdk.tts.MLTtsError
import com.huawei.hms.mlsdk.tts.MLTtsWarn
import com.dravanex.taste.eventbus.BusMsgModel
import com.dravanex.taste.eventbus.EventBusHelper

/**
 * 华为语音合成
 */
class HuaweiTtsController : TtsController<MLTtsEngine> {
    override var instance: MLTtsEngine? = null

    override fun initTtsController(ctx: Context) {
        val config = MLTtsConfig()
            // 设置合成文本的语言
            .setLanguage("zh-Hans")
            // 设置音色
            .setPerson("Female-zh")
            // 设置语音的音速
            .setSpeed(1.0f)
            // 设置语音的音量
            .setVolume(1.0f)
            // 设置合成模式为在线合成
            .setSynthesizeMode("online")
        // 使用上述配置实例化MLTtsEngine类。
        val mlTtsEngine = MLTtsEngine(config)
        // 设置播放音量
        mlTtsEngine.setPlayerVolume(20)
        // Assigned only after configuration, so read's null check means "not built yet".
        instance = mlTtsEngine
    }

    override fun read(ctx: Context, text: String) {
        if (instance == null) {
            initTtsController(ctx)
        }
        // The callback is set on each read because the engine may have been rebuilt after a
        // release.
        instance?.setTtsCallback(mMLTtsCallback)
        instance?.speak(text, MLTtsEngine.QUEUE_FLUSH)
    }

    @Synchronized
    override fun releaseTtsController() {
        try {
            instance?.stop()
            instance?.shutdown()
        } catch (e: Exception) {
        } finally {
            // The finally block clears instance even if stop or shutdown throws; the exception is
            // swallowed.
            instance = null
        }
    }

    private val mMLTtsCallback: MLTtsCallback = object : MLTtsCallback {
        override fun onEvent(taskId: String, eventName: Int, eventInfo: Bundle?) {
            when (eventName) {
                // 播放开始
                1 -> {
                    EventBusHelper.post(BusMsgModel("ACTION_TTS_SPEAK_STATE", "start"))
                }
                // 播放停止
                4 -> {
                    EventBusHelper.post(BusMsgModel("ACTION_TTS_SPEAK_STATE", "end"))
                }
                else -> {}
            }
        }

        // Errors post nothing, so listeners get no "end" for a failed synthesis.
        override fun onError(taskId: String, err: MLTtsError) {}
        override fun onWarn(taskId: String, warn: MLTtsWarn) {}
        override fun onRangeStart(taskId: String, start: Int, end: Int) {}
        override fun onAudioAvailable(
            taskId: String, audioFragment: MLTtsAudioFragment, offset: Int,
            range: Pair<Int, Int>, bundle: Bundle
        ) {
        }
    }
}
