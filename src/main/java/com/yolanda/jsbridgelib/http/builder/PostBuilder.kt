/*
 * Builds a request to url whose params are turned into a JSON body by Gson. With empty params,
 * post() is never called, so OkHttp sends a GET with no body.
 */
package com.yolanda.jsbridgelib.http.builder

import com.google.gson.Gson
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class PostBuilder : BaseBuilder(){

    override fun build(): BaseBuilder {
        val builder = Request.Builder()
        builder.url(url)
        if (tag.isNotEmpty()) {
            builder.tag(tag)
        }
        if (headers.isNotEmpty()) {
            builder.headers(buildHeaders(headers))
        }
        if (params.isNotEmpty()) {
            // Gson turns the map into a JSON object, e.g. {a=1} becomes {"a":"1"} when the value
            // is a string.
            val body = Gson().toJson(params).toRequestBody(MEDIA_TYPE_JSON)
            builder.post(body)
        }
        okHttpRequest = builder.build()
        return this
    }
}
