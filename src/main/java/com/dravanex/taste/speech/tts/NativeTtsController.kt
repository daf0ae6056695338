/*
 * Speaks text through Android's platform TextToSpeech. The constructor binds to the engine
 * asynchronously, so the first read passes its text to the private init. That init's
 * OnInitListener then attaches the progress listener, sets the pitch and speaks the text once the
 * status is SUCCESS. Utterances use QUEUE_ADD and a fixed utterance id, and the listener turns
 * onStart and onDone into "start" and "end" posts.
 */
package com.dravanex.taste.speech.tts

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener

import com.dravanex.taste.eventbus.BusMsgModel
import com.dravanex.taste.eventbus.EventBusHelper

class NativeTtsController : TtsController<TextToSpeech> {
    override var instance: TextToSpeech? = null

    /**
     * Does nothing; the engine is created only through read.
     */
    override fun initTtsController(ctx: Context) {
    }

    private fun initTtsController(ctx: Context, content: String?, progressListener: UtteranceProgressListener) {
        instance = TextToSpeech(ctx, object : TextToSpeech.OnInitListener {
            override fun onInit(status: Int) {
                // The null check skips speaking if release ran before the engine finished binding.
                if (status == TextToSpeech.SUCCESS && instance != null) {
                    instance?.setOnUtteranceProgressListener(progressListener)
                    instance?.setPitch(1.0f)
                    instance?.speak(content, TextToSpeech.QUEUE_ADD, null, "utteranceId")
                }
            }
        })
    }

    private val mUtteranceProgressListener: UtteranceProgressListener = object : UtteranceProgressListener() {
        override fun onStart(utteranceId: String?) {
            EventBusHelper.post(BusMsgModel("ACTION_TTS_SPEAK_STATE", "start"))
        }

        override fun onDone(utteranceId: String?) {
            EventBusHelper.post(BusMsgModel("ACTION_TTS_SPEAK_STATE", "end"))
        }

        override fun onError(utteranceId: String?) {}
    }

    override fun read(ctx: Context, text: String) {
        if (instance == null) {
            initTtsController(ctx, text, mUtteranceProgressListener)
        }
        // QUEUE_ADD appends to the queue rather than interrupting speech already in progress.
        instance?.speak(text, TextToSpeech.QUEUE_ADD, null, "utteranceId")
    }


    @Synchronized
    override fun releaseTtsController() {
        try {
            instance?.stop()
            instance?.shutdown()
        } catch (e: Exception) {
        } finally {
            // The finally block nulls instance even if stop or shutdown throws, so the next read
            // creates a new engine.
            instance = null
        }
    }

}
