/*
 * Carries network work for the web page. sendHttpReq forwards a described HTTP request through
 * OkhttpUtils and replies with the raw response text. uploadQiniuSource resolves file paths and
 * hands them to QnUploadHelper, replying with the uploaded keys. Both methods reply asynchronously
 * through the JBCallback objects they receive.
 */
package com.yolanda.jsbridgelib.module

import com.google.gson.Gson
import com.yolanda.jsbridgelib.base.BaseJsModule
import com.yolanda.jsbridgelib.common.JsErrorCode
import com.yolanda.jsbridgelib.common.JsLibrary
import com.yolanda.jsbridgelib.common.QnUploadHelper
import com.yolanda.jsbridgelib.http.OkhttpUtils
import com.yolanda.jsbridgelib.http.listener.ResultCallBack
import com.yolanda.jsbridgelib.jsbridge.module.JBCallback
import com.yolanda.jsbridgelib.jsbridge.module.JBMap
import com.yolanda.jsbridgelib.jsbridge.module.JSBridgeMethod

import java.io.File

class NetModule : BaseJsModule() {

    @JSBridgeMethod
    fun sendHttpReq(params: JBMap, success: JBCallback, error: JBCallback) {

        // All four keys must exist, even when data or headers are empty; otherwise the error
        // callback fires and no request is made.
        if (!params.hasKey("url") || !params.hasKey("method") || !params.hasKey("data") || !params.hasKey(
                "headers"
            )
        ) {
            responseError(error)
            return
        }

        val method = params.getString("method")
        val url = params.getString("url")

        val dataType = params["data"]
        val param = HashMap<String, Any>()
        // data and headers are turned into text and re-read by Gson as a HashMap, so JSON numbers
        // arrive as Double values.
        val data: Map<*, *> = Gson().fromJson(dataType.toString(), param.javaClass)

        val headerType = params["headers"]
        val header = HashMap<String, Any>()
        val headers: Map<*, *> = Gson().fromJson(headerType.toString(), header.javaClass)

        OkhttpUtils.method(method).url(url).params(data).headers(headers)
            .build()
            .enqueue(object : ResultCallBack() {
                override fun onError(errorMessage: String?) {
                    // Every failure, whatever its message, is reported as NO_NETWORK.
                    responseError(error, JsErrorCode.NO_NETWORK)
                }

                override fun onSuccess(json: String) {
                    // The response body is passed back unparsed.
                    success.apply(json)
                }
            })


    }

    @JSBridgeMethod
    fun uploadQiniuSource(params: JBMap, success: JBCallback, error: JBCallback) {
        val scope = params.getString("scope")
        val zone = params.getString("zone")
        val token = params.getString("token")

        val sourceList = ArrayList<String>()
        // scope, zone and token must be present along with the sourceList key.
        if (scope == null || zone == null || token == null || !params.hasKey("sourceList")) {
            responseError(error)
            return
        }
        val pathList = params.getJBArray("sourceList")
        if (pathList != null && pathList.size() > 0) {
            val pathListCount = pathList.size()

            for (index in 0 until pathListCount) {
                // A path that exists on disk is used as given; otherwise it is taken as relative
                // to JsLibrary.getLibraryServerPath().
                val path = pathList[index].toString()
                val file = File(path)
                if (file.exists()) {
                    sourceList.add(path)
                } else {
                    sourceList.add(File(JsLibrary.getLibraryServerPath(), path).absolutePath)
                }

            }
        }

        // An empty or null list still calls uploadMoreFile with no paths. The keys it returns are
        // sent back under urlList.
        QnUploadHelper.uploadMoreFile(sourceList, zone, token) { keyList ->
            val map = HashMap<String, Any>()
            map["urlList"] = keyList
            responseSuccess(success, map)
        }
    }
}
