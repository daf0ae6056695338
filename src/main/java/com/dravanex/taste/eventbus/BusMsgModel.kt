/*
 * Carries an event-bus message as an action string plus an optional payload of any type. The
 * action names used by the app are kept as string constants in the companion object.
 */
package com.dravanex.taste.eventbus

data class BusMsgModel<T>(
    var action: String = "",
    var t: T? = null
) {

    companion object {
        const val ACTION_TTS_SPEAK_STATE = "ACTION_TTS_SPEAK_STATE"
        const val ACTION_VOIVE_RECOGNIZE_CONTENT = "ACTION_VOIVE_RECOGNIZE_CONTENT"

        const val ACTION_NEED_BACK_TO_PRE_ACTIVTIY = "ACTION_NEED_BACK_TO_PRE_ACTIVTIY"

        const val ACTION_APP_ENTER_FOREGROUND = "ACTION_APP_ENTER_FOREGROUND"  // app进入前台
        const val ACTION_APP_ENTER_BACKGROUND = "ACTION_APP_ENTER_BACKGROUND"  // app进入后台

        const val  ACTION_AND_SERVER_STARTED = "ACTION_AND_SERVER_STARTED"

        const val ACTION_H5_RELOAD = "action_h5_reload" // 重新reload h5页面
    }

}
