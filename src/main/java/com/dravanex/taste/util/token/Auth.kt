/*
 * Assembles a new fastjson object on each call from fixed app key and token constants, plus the
 * device model as device_id.
 */
package com.dravanex.taste.util.token

import android.os.Build
import com.alibaba.fastjson.JSONObject

/**
 * 阿里云语音服务的鉴权信息
 */
object Auth {
    private const val APP_KEY = "YOUR_ALIYUN_APP_KEY"
    private const val TOKEN = "YOUR_ALIYUN_TOKEN"

    /**
     * 初始化语音引擎所需的 ticket：app_key、token、device_id
     */
    fun getAliYunTicket(): JSONObject {
        val ticket = JSONObject()
        ticket["app_key"] = APP_KEY
        ticket["token"] = TOKEN
        // Build.MODEL names the model, so devices of one model share this id.
        ticket["device_id"] = Build.MODEL
        return ticket
    }
}
