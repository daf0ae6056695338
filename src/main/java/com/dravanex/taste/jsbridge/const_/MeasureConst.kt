/*
 * String constants with two naming styles: the lowercase and camelCase values name permissions and
 * features such as microphone, camera or location, while the upper-case values name scale scan and
 * disconnect actions and enable or request steps.
 */
package com.dravanex.taste.jsbridge.const_

object MeasureConst {
    const val LOCATION_PERMISSION = "location_permission"
    /** 麦克风 */
    const val MICROPHONE = "microphone"
    /** 语音 */
    const val SPEECH_RECOGNITION = "speechRecognition"
    /** 相机 */
    const val CAMERA = "camera"
    /** 图库 */
    const val ALBUM = "album"
    /** 蓝牙 */
    const val BLUETOOTH = "bluetooth"
    const val LOCATION_SERVICE = "location_service"
    const val SUPPORT_SPEECH_RECOGNITION = "supportSpeechRecognition"
    const val BLUETOOTH_PERMISSION = "bluetooth_permission"
    /**
     * Each upper-case value equals its own constant name, unlike the lowercase keys above, so a
     * key and its request counterpart are distinct strings.
     */
    const val START_SCAN_SCALE_DATA = "START_SCAN_SCALE_DATA"
    const val DISCONNECT_SCALE = "DISCONNECT_SCALE"
    const val STOP_SCAN_SCALE_DATA = "STOP_SCAN_SCALE_DATA"
    const val ENABLE_BLUETOOTH = "ENABLE_BLUETOOTH"
    const val ENABLE_LOCATION_SERVICE = "ENABLE_LOCATION_SERVICE"
    const val REQUEST_LOCATION_PERMISSION = "REQUEST_LOCATION_PERMISSION"
}
