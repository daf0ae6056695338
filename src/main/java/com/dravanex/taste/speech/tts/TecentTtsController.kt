/*
 * Speaks text with Tencent Cloud's LongTextTtsController. The controller is created lazily in
 * read. Before every startTts, read resets speed, voice type, language and project id to 0. Player
 * callbacks map play start, stop and end to "start", "pause" and "end", and the startTts error
 * callback also posts "end". Release stops the controller and drops it, so the next read
 * initializes a new one.
 */
package com.dravanex.taste.speech.tts

import android.content.Context

import com.dravanex.taste.eventbus.BusMsgModel
import com.dravanex.taste.eventbus.EventBusHelper
import com.tencent.qcloudtts.LongTextTTS.LongTextTtsController
import com.tencent.qcloudtts.callback.QCloudPlayerCallback
import com.tencent.qcloudtts.exception.TtsException
import com.tencent.qcloudtts.exception.TtsNotInitializedException

/**
 * 腾讯语音合成控制器
 */
class TecentTtsController : TtsController<LongTextTtsController> {
    override var instance: LongTextTtsController? = null

    override fun initTtsController(ctx: Context) {
        val longTextTTS = LongTextTtsController()
        // Initialized with the context, a numeric id and a credential pair before any synthesis.
        longTextTTS.init(ctx, "0".toLong(), "YOUR_SECRET_ID", "YOUR_SECRET_KEY")
        instance = longTextTTS
    }

    /**
     * Mirrors the interface's declaration so Java callers see the checked exception.
     */
    @Throws(TtsNotInitializedException::class)
    override fun read(ctx: Context, text: String) {
        if (instance == null) {
            initTtsController(ctx)
        }
        instance?.setVoiceSpeed(0)
        instance?.setVoiceType(0)
        instance?.setVoiceLanguage(0)
        instance?.setProjectId(0L)
        // A synthesis error ends the speaking state.
        instance?.startTts(text, { e: TtsException? -> EventBusHelper.post(BusMsgModel("ACTION_TTS_SPEAK_STATE", "end")) }, mQCloudPlayerCallback)
    }

    @Synchronized
    override fun releaseTtsController() {
        try {
            instance?.stop()
        } catch (e: Exception) {
        } finally {
            // Nulled even if stop throws, so a later read creates a new controller.
            instance = null
        }
    }

    private val mQCloudPlayerCallback: QCloudPlayerCallback = object : QCloudPlayerCallback {
        override fun onTTSPlayStart() {
            EventBusHelper.post(BusMsgModel("ACTION_TTS_SPEAK_STATE", "start"))
        }

        override fun onTTSPlayAudioCachePath(path: String?) {}
        // A stop is reported as "pause", unlike the Huawei and native controllers, which only post
        // start and end.
        override fun onTTSPlayStop() {
            EventBusHelper.post(BusMsgModel("ACTION_TTS_SPEAK_STATE", "pause"))
        }

        override fun onTTSPlayResume() {}
        override fun onTTSPlayEnd() {
            EventBusHelper.post(BusMsgModel("ACTION_TTS_SPEAK_STATE", "end"))
        }

        override fun onTTSPlayProgress(currentWord: String?, currentIndex: Int) {}
        override fun onTTSPlayWait() {}
        override fun onTTSPlayNext() {}
    }
}
