/*
 * Speaks text through the NativeNui engine and plays the synthesized audio with an AudioPlayer.
 * Initialization builds a ticket from Auth's JSON, registers a callback that sends engine events
 * to the player and PCM chunks into it, and on success applies fixed voice parameters. read does
 * the lazy init and the synthesis on a worker thread under this object's monitor. Speaking state
 * is posted through EventBusHelper from both engine events and player state changes.
 * releaseTtsController stops the player, releases the engine and clears initialized so that the
 * next read initializes again.
 */
package com.dravanex.taste.speech.tts

import android.content.Context

import com.alibaba.fastjson.JSONException
import com.alibaba.fastjson.JSONObject
import com.alibaba.idst.nui.CommonUtils
import com.alibaba.idst.nui.Constants
import com.alibaba.idst.nui.INativeTtsCallback
import com.alibaba.idst.nui.INativeTtsCallback.TtsEvent
import com.alibaba.idst.nui.NativeNui
import com.dravanex.taste.eventbus.BusMsgModel
import com.dravanex.taste.eventbus.EventBusHelper
import com.dravanex.taste.util.audio.AudioPlayer
import com.dravanex.taste.util.audio.AudioPlayerCallback
import com.dravanex.taste.util.token.Auth

import android.util.Log

class AliTtsController : TtsController<NativeNui> {
    /**
     * Set only from tts_initialize returning 0 and reset by release; read uses it to decide
     * whether to initialize.
     */
    private var initialized = false
    /**
     * Marks the newest pending read; a worker acts only if it still equals this when it gets the
     * lock.
     */
    private var readThread: Thread? = null

    private val mAudioTrack: AudioPlayer = AudioPlayer(object : AudioPlayerCallback {
        override fun playStart() {
            Log.e("qzx","AudioPlayer开始播放")
        }

        override fun playOver() {
            Log.e("qzx","AudioPlayer结束播放")
            EventBusHelper.post(BusMsgModel("ACTION_TTS_SPEAK_STATE", "end"))
        }

        // Any state other than playing, including a paused one, is posted as "end".
        override fun onPlayStateChanged(playState: AudioPlayer.PlayState?) {
            if (playState == AudioPlayer.PlayState.playing) {
                EventBusHelper.post(BusMsgModel("ACTION_TTS_SPEAK_STATE", "start"))
            } else {
                EventBusHelper.post(BusMsgModel("ACTION_TTS_SPEAK_STATE", "end"))
            }
        }
    })

    /**
     * Fetched once at construction and never reassigned, so after release the same engine is
     * initialized again.
     */
    override var instance: NativeNui? = NativeNui.GetInstance()

    /**
     * Adds mode_type, workspace and url to Auth's ticket and serializes it; a JSONException leaves
     * the ticket at its initial empty value.
     */
    private fun genTicket(workspace: String): String {
        var ticket = ""
        try {
            val jsonTicket: JSONObject = Auth.getAliYunTicket()
            jsonTicket["mode_type"] = "2"
            jsonTicket["workspace"] = workspace
            jsonTicket["url"] = "wss://nls-gateway.aliyuncs.com:443/ws/v1"
            ticket = jsonTicket.toString()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return ticket
    }

    override fun initTtsController(ctx: Context) {
        // If instance is null, ret is null, which is not 0, so initialized stays false.
        val ret = instance?.tts_initialize(object : INativeTtsCallback {
            override fun onTtsEventCallback(ttsEvent: TtsEvent, taskId: String, retCode: Int) {
                when (ttsEvent) {
                    // START and RESUME both start the player, and PAUSE pauses it; ERROR only
                    // posts "end" and leaves the player untouched.
                    TtsEvent.TTS_EVENT_START -> {
                        mAudioTrack.play()
                        EventBusHelper.post(BusMsgModel("ACTION_TTS_SPEAK_STATE", "start"))
                    }
                    TtsEvent.TTS_EVENT_RESUME -> {
                        mAudioTrack.play()
                        EventBusHelper.post(BusMsgModel("ACTION_TTS_SPEAK_STATE", "start"))
                    }
                    TtsEvent.TTS_EVENT_PAUSE -> {
                        mAudioTrack.pause()
                        EventBusHelper.post(BusMsgModel("ACTION_TTS_SPEAK_STATE", "pause"))
                    }
                    TtsEvent.TTS_EVENT_ERROR -> {
                        EventBusHelper.post(BusMsgModel("ACTION_TTS_SPEAK_STATE", "end"))
                    }
                    else -> {
                    }
                }
            }

            override fun onTtsDataCallback(infoText: String, infoLen: Int, data: ByteArray) {
                // Empty chunks are skipped, so the player only receives audio bytes.
                if (data.isNotEmpty()) {
                    mAudioTrack.setAudioData(data)
                }
            }

            override fun onTtsVolCallback(volume: Int) {}
        }, genTicket(CommonUtils.getModelPath(ctx)), Constants.LogLevel.LOG_LEVEL_VERBOSE, true)
        // On failure, read skips synthesis, and the next read tries to initialize again.
        initialized = (ret == 0)
        if (initialized) {
            // Applied after every successful init, so they are restored after a release.
            instance?.setparamTts("enable_subtitle", "1");
            instance?.setparamTts("sample_rate", "16000");
            instance?.setparamTts("font_name", "siqi");
            instance?.setparamTts("volume", "2");
            instance?.setparamTts("speed_level", "1");
            instance?.setparamTts("pitch_level", "0");
        }
    }

    /**
     * Each call runs init and synthesis on a new thread; the caller waits only while an earlier
     * read thread holds the engine. A later call replaces readThread; a thread that was replaced,
     * or released, before it got the lock does nothing.
     */
    @Synchronized
    override fun read(ctx: Context, text: String) {
        readThread = Thread {
            synchronized(this) {
                if (readThread == Thread.currentThread()) {
                    if (!initialized) {
                        initTtsController(ctx)
                    }
                    if (initialized){
                        // A synthesis still running from an earlier read is cancelled before the
                        // new text starts.
                        instance?.cancelTts("")
                        instance?.startTts("1", "", text)
                    }
                    // Cleared on completion so that release has no finished thread to interrupt.
                    readThread = null
                }
            }
        }
        readThread?.start()
    }

    @Synchronized
    override fun releaseTtsController() {
        mAudioTrack.stop()
        instance?.tts_release()
        initialized = false
        // Interrupting and dropping the reference makes a waiting worker fail its identity check
        // and do nothing.
        if (readThread != null && !readThread!!.isInterrupted) {
            readThread?.interrupt()
        }
        readThread = null
    }
}
