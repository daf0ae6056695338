/*
 * Contract for an Activity-bound voice recognizer, generic over the type T of the instance it
 * exposes.
 */
package com.dravanex.taste.speech.recognizer

import android.app.Activity

import com.tencent.aai.exception.ClientException

interface VoiceRecognizer<T> {
    @Throws(ClientException::class)
    fun initVoiceRecognizer(activity: Activity)
    fun releaseVoiceRecognizer(exit:Boolean)
    @Throws(ClientException::class)
    fun startRecognizeVoice(activity: Activity)
    /**
     * Nullable, so callers must handle an absent instance.
     */
    var instance: T?

}
