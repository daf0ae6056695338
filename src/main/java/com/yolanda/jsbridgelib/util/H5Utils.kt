/*
 * Builds the address and user-agent string handed to the web layer. getJsUrl turns a relative path
 * into an absolute one on JsLibrary.baseUrl. getUserAgentString appends the UA_SPLIT marker and a
 * Base64 JSON description of the device, so page code can split the string on the marker and
 * decode the JSON part.
 */
package com.yolanda.jsbridgelib.util

import android.content.Context
import android.os.Build
import android.util.Base64
import com.google.gson.JsonObject
import com.yolanda.jsbridgelib.common.JsLibrary

object H5Utils {

    const val UA_SPLIT = "yolqn/useragent"

    fun getJsUrl(oldUrl: String?): String {
        if (oldUrl == null) {
            return ""
        }
        var newUrl = oldUrl
        // Addresses with a scheme pass through unchanged. A relative path gets exactly one slash
        // before it, so "page/a.html" and "/page/a.html" both become baseUrl + "/page/a.html".
        if (!(newUrl.startsWith("http") || newUrl.startsWith("https") || newUrl.startsWith("file:"))) {
            newUrl = JsLibrary.baseUrl + (if (newUrl.startsWith("/")) newUrl else "/$newUrl")
        }
        return newUrl
    }

    fun getUserAgentString(oldUserAgent: String, context: Context): String {
        val jsonObject = JsonObject()
        // Pixels are divided by density to give dp, for example 72 px at density 3.0 gives 24.0.
        jsonObject.addProperty("statusBarHeight", SystemUtils.getStatusBarHeight(context)/context.resources.displayMetrics.density)
        jsonObject.addProperty("platform", "38")
        jsonObject.addProperty("tabbarSafeHeight", 0)
        jsonObject.addProperty("tabbarHeight", 0)
        jsonObject.addProperty("platform", "android")
        jsonObject.addProperty("systemType", "Android ${Build.VERSION.RELEASE}")
        jsonObject.addProperty("cellphoneType", "${Build.BRAND} ${Build.MODEL}")
        jsonObject.addProperty("lang", "android")
        jsonObject.addProperty("mode", "android")

        jsonObject.addProperty("appId", "Taste")
        jsonObject.addProperty("appVer", "1.3.3")
        jsonObject.addProperty("jsbridgeVer", "7")
        // NO_WRAP keeps the encoded JSON on one line, so the header value has no line breaks.
        return "$oldUserAgent $UA_SPLIT ${String(
            Base64.encode(
                jsonObject.toString().toByteArray(),
                Base64.NO_WRAP
            )
        )}"
    }
}
