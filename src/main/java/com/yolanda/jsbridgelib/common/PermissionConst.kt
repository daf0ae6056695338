/*
 * Maps bridge feature names to Android permissions; microphone and speechRecognition both map to
 * RECORD_AUDIO.
 */
package com.yolanda.jsbridgelib.common

import android.Manifest

object PermissionConst {

    private val data: HashMap<String, String> = HashMap<String, String>()

    init {
        data["album"] = Manifest.permission.WRITE_EXTERNAL_STORAGE
        data["camera"] = Manifest.permission.CAMERA
        data["microphone"] = Manifest.permission.RECORD_AUDIO
        data["speechRecognition"] = Manifest.permission.RECORD_AUDIO
    }

    /**
     * Returns null for any unregistered key.
     */
    fun getPermission(key: String): String? {
        return data[key]
    }
}
