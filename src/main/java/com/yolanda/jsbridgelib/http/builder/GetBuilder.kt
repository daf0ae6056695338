/*
 * Builds a GET request: params are URL-encoded into the query string by buildUrl, and the tag and
 * headers are set only when they are not empty.
 */
package com.yolanda.jsbridgelib.http.builder

import okhttp3.Request

class GetBuilder : BaseBuilder() {

    override fun build(): GetBuilder {
        val builder = Request.Builder()
        if (params.isNotEmpty()) {
            builder.url(buildUrl(url, params))
        } else {
            builder.url(url)
        }
        if (tag.isNotEmpty()) {
            builder.tag(tag)
        }
        if (headers.isNotEmpty()) {
            builder.headers(buildHeaders(headers))
        }
        okHttpRequest = builder.build()
        return this
    }
}
