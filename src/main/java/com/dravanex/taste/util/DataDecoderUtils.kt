/*
 * Converts between objects and JSON with one shared Gson, wraps JSON as an OkHttp request body,
 * and can read a text asset into a string.
 */
package com.dravanex.taste.util

import android.content.Context
import com.google.gson.Gson
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody

object DataDecoderUtils {
    private val mGson by lazy { Gson() }

    /**
     * Lines are joined without their line breaks, so an asset holding "{" and "}" on two lines
     * yields "{}". Any IOException while opening or reading gives an empty string.
     */
    private fun getJson(fileName: String, context: Context): String {
        val stringBuilder = StringBuilder()
        try {
            val assetManager = context.assets
            val bf = BufferedReader(
                InputStreamReader(
                    assetManager.open(fileName)
                )
            )
            var line: String?

            while (bf.readLine().also { line = it } != null) {
                stringBuilder.append(line)
            }
        } catch (e: IOException) {
            e.printStackTrace()
            return ""
        }
        return stringBuilder.toString()
    }

    fun <T> jsonToBean(json: String, clz: Class<T>): T {
        return mGson.fromJson(json, clz)
    }

    fun toJson(obj: Any): String = mGson.toJson(obj)

    fun toRequestBody(obj: Any): RequestBody {
        // The body is the Gson JSON of obj, sent with a UTF-8 JSON media type.
        return RequestBody.create("application/json; charset=utf-8".toMediaTypeOrNull(), toJson(obj))
    }
}
