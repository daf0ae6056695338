/*
 * Forwards speaking and listening to a TtsController and a VoiceRecognizer passed in by the
 * caller. read lets TtsNotInitializedException reach the caller. startRecognizeVoice instead
 * catches ClientException, logs it and returns normally, so the caller is not told that the start
 * failed.
 */
package com.dravanex.taste.speech.controller

import android.app.Activity
import android.content.Context
import com.dravanex.taste.log.LogInterceptor
import com.dravanex.taste.speech.recognizer.VoiceRecognizer
import com.dravanex.taste.speech.tts.TtsController
import com.tencent.aai.exception.ClientException
import com.tencent.qcloudtts.exception.TtsNotInitializedException

/**
 * 语音播报与语音识别的统一入口
 */
class SpeechController(
    private val mTtsController: TtsController<*>,
    private val mVoiceRecognizer: VoiceRecognizer<*>
) {

    @Throws(TtsNotInitializedException::class)
    fun read(ctx: Context, text: String) {
        mTtsController.read(ctx, text)
    }

    fun releaseVoiceSpeaker() {
        mTtsController.releaseTtsController()
    }

    fun startRecognizeVoice(activity: Activity) {
        try {
            mVoiceRecognizer.startRecognizeVoice(activity)
        } catch (e: ClientException) {
            LogInterceptor.logAndWirteVoice("语音识别启动失败 ${e.message}")
        }
    }

    fun releaseVoiceRecognizer(exit: Boolean) {
        // exit is passed through unchanged; in NativeVoiceRecognizer, true also destroys the
        // recognizer.
        mVoiceRecognizer.releaseVoiceRecognizer(exit)
    }
}
