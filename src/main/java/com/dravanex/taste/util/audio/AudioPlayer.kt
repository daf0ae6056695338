/*
 * Streams 16-bit mono PCM at 16 kHz to an AudioTrack. Callers queue chunks with setAudioData, and
 * play starts a worker thread that writes them in arrival order. play, pause and stop are
 * synchronized, change the shared playState and report each change to the callback. The worker
 * exits once the state is idle, and ends playback itself when, while playing, no chunk arrives
 * within WAIT_MS.
 */
package com.dravanex.taste.util.audio

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * 播放合成的 PCM 数据（16k 采样、单声道、16 位），数据按到达顺序写入 AudioTrack；
 * 播放中队列等待 [WAIT_MS] 仍无新数据时视为播放结束
 */
class AudioPlayer(private val callback: AudioPlayerCallback) {

    enum class PlayState { idle, playing, pause }

    private val audioQueue = LinkedBlockingQueue<ByteArray>()
    /**
     * Created at first use, with the minimum buffer size for this format.
     */
    private val audioTrack: AudioTrack by lazy {
        val bufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM)
    }

    @Volatile
    private var playState = PlayState.idle
    private var playThread: Thread? = null

    fun setAudioData(data: ByteArray) {
        audioQueue.offer(data)
    }

    @Synchronized
    fun play() {
        if (playState == PlayState.playing) return
        audioTrack.play()
        changeState(PlayState.playing)
        callback.playStart()
        // A thread is started only when none is recorded; the worker clears playThread as it exits
        // on idle.
        if (playThread == null) {
            playThread = Thread { playLoop() }.apply { start() }
        }
    }

    @Synchronized
    fun pause() {
        if (playState != PlayState.playing) return
        audioTrack.pause()
        changeState(PlayState.pause)
    }

    @Synchronized
    fun stop() {
        // The queue is cleared even when already idle, so chunks queued before play are dropped.
        audioQueue.clear()
        if (playState == PlayState.idle) return
        audioTrack.stop()
        audioTrack.flush()
        changeState(PlayState.idle)
    }

    private fun changeState(state: PlayState) {
        playState = state
        callback.onPlayStateChanged(state)
    }

    private fun playLoop() {
        while (true) {
            synchronized(this) {
                if (playState == PlayState.idle) {
                    playThread = null
                    return
                }
            }
            if (playState == PlayState.pause) {
                Thread.sleep(20)
                continue
            }
            // Waits up to 500 ms for a chunk; in stream mode the write blocks until the track
            // accepts the data.
            val data = audioQueue.poll(WAIT_MS, TimeUnit.MILLISECONDS)
            if (data != null) {
                audioTrack.write(data, 0, data.size)
                continue
            }
            synchronized(this) {
                // Rechecks under the lock so a pause, a stop or a chunk queued since the poll
                // keeps playback going; this path sets playState directly, so playOver is reported
                // without onPlayStateChanged.
                if (playState == PlayState.playing && audioQueue.isEmpty()) {
                    audioTrack.stop()
                    playState = PlayState.idle
                    callback.playOver()
                }
            }
        }
    }

    companion object {
        private const val SAMPLE_RATE = 16000
        private const val WAIT_MS = 500L
    }
}
