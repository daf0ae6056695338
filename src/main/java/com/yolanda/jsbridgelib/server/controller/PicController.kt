/*
 * Saves an uploaded base64 image under the library server folder and answers with a JSON
 * BaseRespondResult. The path from JsLibrary.getImageFilePath is resolved canonically and rejected
 * with an argument error if it equals the base folder or lies outside it. Otherwise the response
 * always carries the relative filePath, and its code tells whether the bitmap was decoded and
 * saved.
 */
package com.yolanda.jsbridgelib.server.controller

import android.graphics.Bitmap

import com.yolanda.health.qingniuplus.server.utils.ImageBase64Util
import com.yanzhenjie.andserver.http.HttpRequest
import com.yanzhenjie.andserver.http.HttpResponse
import com.yolanda.jsbridgelib.common.JsLibrary
import com.yolanda.jsbridgelib.server.BaseRespondResult
import com.yolanda.jsbridgelib.server.ServerHelper

import java.io.File
import java.io.IOException

/**
 * 功能描述 图片功能
 *
 */
class PicController {

    @Throws(IOException::class)
    fun uploadPicture(request: HttpRequest?, response: HttpResponse?, fileName: String, fileExtension: String, content: String): String {
        var result = BaseRespondResult<HashMap<String,String>>()
        val imageFilePath = JsLibrary.getImageFilePath("$fileName.$fileExtension")
        val imageFile = File(JsLibrary.getLibraryServerPath(), imageFilePath)
        val baseDir = File(JsLibrary.getLibraryServerPath(), "").canonicalFile
        val canonicalImageFile = imageFile.canonicalFile
        // Canonical forms resolve .. segments and links, and startsWith compares whole path
        // components, so a fileName such as ../x is rejected.
        if (canonicalImageFile == baseDir || !canonicalImageFile.startsWith(baseDir)) {
            result.setArgumentError()
            return ServerHelper.toJson(result)
        }
        if (!imageFile.exists()) {
            // The empty file is created before decoding, so it exists even when decoding yields
            // null.
            imageFile.createNewFile()
        }
        val imageBitmap: Bitmap? = ImageBase64Util.base64ToBitmap(content)
        val saveBitmap = if (null != imageBitmap) {
            ImageBase64Util.saveImage(imageFile.absolutePath, imageBitmap)
            true
        } else {
            false
        }

        val map=HashMap<String,String>()
        map["filePath"] =imageFilePath
        result.data = map
        if (saveBitmap) {
            result.setSuccess()
        } else {
            result.setFailure()
        }

        return ServerHelper.toJson(result)
    }
}
