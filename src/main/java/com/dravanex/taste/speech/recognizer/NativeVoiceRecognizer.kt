/*
 * Runs the platform SpeechRecognizer in a loop. startRecognizeVoice creates the recognizer on
 * first use and starts listening. Each non-empty top result is posted as
 * ACTION_VOIVE_RECOGNIZE_CONTENT, and listening restarts after results, no-match or timeout for as
 * long as the listening flag stays true. releaseVoiceRecognizer clears the flag and cancels; with
 * exit set it also destroys the recognizer, so the next start creates a new one.
 */
package com.dravanex.taste.speech.recognizer

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import com.dravanex.taste.eventbus.BusMsgModel
import com.dravanex.taste.eventbus.EventBusHelper
import com.dravanex.taste.log.LogInterceptor
import com.tencent.aai.exception.ClientException

/**
 * 系统语音识别：开启后持续监听，每句识别结果以 ACTION_VOIVE_RECOGNIZE_CONTENT 发出，直到释放
 */
class NativeVoiceRecognizer : VoiceRecognizer<SpeechRecognizer> {
    override var instance: SpeechRecognizer? = null
    /**
     * Gates the loop: listenAgain restarts only while this flag is true, so clearing it ends the
     * cycle.
     */
    private var listening = false

    private val mRecognitionListener = object : RecognitionListener {
        override fun onResults(results: Bundle?) {
            // Only the first candidate is posted. Missing or empty results post nothing, but
            // listening still restarts.
            val content = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
            if (!content.isNullOrEmpty()) {
                EventBusHelper.post(BusMsgModel(BusMsgModel.ACTION_VOIVE_RECOGNIZE_CONTENT, content))
            }
            listenAgain()
        }

        override fun onError(error: Int) {
            LogInterceptor.logAndWirteVoice("语音识别错误 $error")
            // 没听到或没听清时继续监听，其他错误结束本次识别
            if (error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
                listenAgain()
            } else {
                // Clearing the flag lets the next startRecognizeVoice call start listening again.
                listening = false
            }
        }

        override fun onReadyForSpeech(params: Bundle?) {}
        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() {}
        override fun onPartialResults(partialResults: Bundle?) {}
        override fun onEvent(eventType: Int, params: Bundle?) {}
    }

    /**
     * A getter, so every start builds a fresh intent asking for free-form speech in zh-CN.
     */
    private val recognizeIntent: Intent
        get() = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN")

    private fun listenAgain() {
        if (listening) instance?.startListening(recognizeIntent)
    }

    @Throws(ClientException::class)
    override fun initVoiceRecognizer(activity: Activity) {
        instance = SpeechRecognizer.createSpeechRecognizer(activity).apply {
            setRecognitionListener(mRecognitionListener)
        }
    }

    @Throws(ClientException::class)
    override fun startRecognizeVoice(activity: Activity) {
        // The recognizer is created lazily, on the first start or the first start after an exit
        // release.
        if (instance == null) {
            initVoiceRecognizer(activity)
        }
        // A second call while already listening does nothing, so startListening is not issued
        // twice.
        if (!listening) {
            listening = true
            instance?.startListening(recognizeIntent)
        }
    }

    /**
     * exit 为 true 时（页面退出）同时销毁识别器
     */
    override fun releaseVoiceRecognizer(exit: Boolean) {
        // The flag is cleared before cancel, so any later callback finds it false and does not
        // restart.
        listening = false
        instance?.cancel()
        if (exit) {
            // After destroy the reference is dropped, so the next start creates a new recognizer;
            // with exit false, the recognizer is kept for reuse.
            instance?.destroy()
            instance = null
        }
    }
}
