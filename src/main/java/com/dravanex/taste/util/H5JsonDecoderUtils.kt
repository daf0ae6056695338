/*
 * Gson helpers for web-page JSON that leave characters such as < and & unescaped and print
 * indented output.
 */
package com.dravanex.taste.util

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser

object H5JsonDecoderUtils {
    private val mGson by lazy { GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create() }

    fun <T> jsonToBean(json: String, clz: Class<T>): T {
        return mGson.fromJson(json, clz)
    }

    fun toJson(obj: Any): String = mGson.toJson(obj)

    fun toJsonObj(obj: Any): JsonObject {
        // Throws if obj does not serialize to a JSON object, as with a list.
        return JsonParser().parse(toJson(obj)).asJsonObject
    }
}
