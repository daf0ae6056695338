/*
 * Receives AudioPlayer's start, end-of-data and state-change notifications.
 */
package com.dravanex.taste.util.audio

/**
 * AudioPlayer 播放状态回调
 */
interface AudioPlayerCallback {
    fun playStart()
    fun playOver()
    fun onPlayStateChanged(playState: AudioPlayer.PlayState?)
}
