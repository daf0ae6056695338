/*
 * Builds the page's base address, the headers and the signature for app requests. h5Url and
 * setCustomUrl share JsLibrary.customUrl, while xVersion and getXToken read the app version and
 * the stored token. constructHttpParams flattens a JSON object into string parameters, and
 * getAuthorization signs a request with HMAC-SHA1.
 */
package com.dravanex.taste.api

import android.util.Base64
import com.dravanex.taste.application.BaseApplication
import com.dravanex.taste.db.SystemConfigRepositoryImpl
import com.google.gson.JsonObject
import com.yolanda.jsbridgelib.common.JsLibrary
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * H5 地址与接口签名
 */
object Api {
    private const val APP_SECRET = "YOUR_APP_SECRET"

    /** 接口资源名后缀 */
    const val SUFFIX = "taste"

    /**
     * H5 根地址：设置过的自定义地址，否则为本地服务器地址（不带结尾的 /）
     */
    val h5Url: String
        get() = JsLibrary.customUrl.ifEmpty { "http://localhost:${JsLibrary.port}" }

    /** 请求头 x-version：应用版本号 */
    val xVersion: String
        get() = BaseApplication.instance?.let {
            // instance is null before the application is created, and the version header then
            // falls back to an empty string.
            it.packageManager.getPackageInfo(it.packageName, 0).versionName
        } ?: ""

    /**
     * 保存自定义 H5 根地址（与 JsLibrary 的设置同一处），下次启动生效；空串恢复本地服务器地址
     */
    fun setCustomUrl(url: String) {
        JsLibrary.customUrl = url
    }

    /**
     * JSON 对象转为请求参数：基本类型取其文本，其它取 JSON 文本
     */
    fun constructHttpParams(json: JsonObject): Map<String, String> {
        // LinkedHashMap keeps the parameters in the JSON object's key order.
        val map = LinkedHashMap<String, String>()
        for ((key, value) in json.entrySet()) {
            // Example: {"n":1,"s":"x","z":null,"o":{"a":2}} gives n="1", s="x", z="" and
            // o="{\"a\":2}". asString leaves strings unquoted, while toString keeps nested JSON as
            // text.
            map[key] = when {
                value.isJsonNull -> ""
                value.isJsonPrimitive -> value.asString
                else -> value.toString()
            }
        }
        return map
    }

    /** 请求头 x-token：H5 存下的登录 token */
    fun getXToken(): String = SystemConfigRepositoryImpl.getStringValue("token", "")

    /**
     * 签名：HmacSHA1(APP_SECRET, "resource\ntimestamp\nbody") 的 Base64
     */
    fun getAuthorization(timestamp: String, body: String, resource: String): String {
        // A new Mac is built on each call, since a Mac instance holds state between init and
        // doFinal.
        val mac = Mac.getInstance("HmacSHA1")
        mac.init(SecretKeySpec(APP_SECRET.toByteArray(), "HmacSHA1"))
        // For resource "r", timestamp "1" and body "{}", the signed text is "r\n1\n{}". Kotlin's
        // toByteArray encodes it as UTF-8.
        val sign = mac.doFinal("$resource\n$timestamp\n$body".toByteArray())
        // NO_WRAP keeps line breaks out of the header value.
        return Base64.encodeToString(sign, Base64.NO_WRAP)
    }
}
