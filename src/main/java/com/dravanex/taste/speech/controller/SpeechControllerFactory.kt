/*
 * Picks a text-to-speech controller by device. HuaweiTtsController is used when isHuaWei matches.
 * When isXiaoMi matches, NativeTtsController is used if a system engine is installed, else
 * TecentTtsController. All other devices get AliTtsController, and speech recognition is always
 * NativeVoiceRecognizer.
 */
package com.dravanex.taste.speech.controller

import android.content.Context
import android.content.Intent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import com.dravanex.taste.application.BaseApplication
import com.dravanex.taste.speech.recognizer.NativeVoiceRecognizer
import com.dravanex.taste.speech.tts.AliTtsController
import com.dravanex.taste.speech.tts.HuaweiTtsController
import com.dravanex.taste.speech.tts.NativeTtsController
import com.dravanex.taste.speech.tts.TecentTtsController
import com.dravanex.taste.speech.tts.TtsController
import com.dravanex.taste.util.SystemUtil

/**
 * 按设备选择语音合成：华为用华为语音合成，小米有系统语音引擎时用系统引擎、否则用腾讯云，其他设备用阿里云
 */
object SpeechControllerFactory {

    fun getSpeechController(ctx: Context): SpeechController {
        val ttsController: TtsController<*> = when {
            // Huawei is tested first, so a device that matches both checks gets
            // HuaweiTtsController.
            SystemUtil.isHuaWei() -> HuaweiTtsController()
            SystemUtil.isXiaoMi() -> if (checkNativeSpeakerAvailable()) NativeTtsController() else TecentTtsController()
            else -> AliTtsController()
        }
        return SpeechController(ttsController, NativeVoiceRecognizer())
    }

    /**
     * 是否装有系统语音合成引擎
     */
    fun checkNativeSpeakerAvailable(): Boolean {
        val intent = Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE)
        // Looks for any installed service that answers the TTS service intent; the !! throws if
        // BaseApplication.instance is still null.
        return BaseApplication.instance!!.packageManager.queryIntentServices(intent, 0).isNotEmpty()
    }

    /**
     * 是否有系统语音识别服务
     */
    fun checkNativeRecognizerAvailable(ctx: Context): Boolean = SpeechRecognizer.isRecognitionAvailable(ctx)
}
