/*
 * Exposes photo picking and album saving to the JavaScript bridge. chooseImage opens either the
 * camera or a multi-select album through EasyPhotos. In the selection callback, each photo is
 * either scaled down with CompressUtils or copied into the library server directory. One
 * ImageResult is collected per photo, and success is answered once the list holds as many entries
 * as were picked. saveImageToPhotosAlbum returns a 1 or 0 status, and the Observer hook has no
 * body.
 */
package com.yolanda.jsbridgelib.module

import android.graphics.BitmapFactory
import com.huantansheng.easyphotos.Builder.AlbumBuilder
import com.huantansheng.easyphotos.EasyPhotos
import com.huantansheng.easyphotos.callback.SelectCallback
import com.huantansheng.easyphotos.models.album.entity.Photo
import com.yolanda.jsbridgelib.base.BaseJsModule
import com.yolanda.jsbridgelib.bean.ImageResult
import com.yolanda.jsbridgelib.common.JsLibrary
import com.yolanda.jsbridgelib.jsbridge.module.JBCallback
import com.yolanda.jsbridgelib.jsbridge.module.JBMap
import com.yolanda.jsbridgelib.jsbridge.module.JSBridgeMethod
import com.yolanda.jsbridgelib.module.observer.Observer
import com.yolanda.jsbridgelib.util.CompressUtils
import com.yolanda.jsbridgelib.util.FileUtils
import com.yolanda.jsbridgelib.util.GlideEngine
import com.yolanda.jsbridgelib.util.LogUtils
import com.yolanda.jsbridgelib.util.SystemUtils
import java.io.File

class PhotoModule : BaseJsModule(), Observer {

    @JSBridgeMethod
    fun chooseImage(params: JBMap, success: JBCallback, error: JBCallback) {
        // sourceType is the only required key, and a missing one is answered with an error. count,
        // sizeType and compression are read without checks.
        if (!params.hasKey("sourceType")) {
            responseError(error)
            return
        }
        var count = params.getInt("count")
        // A missing, zero or negative count falls back to a single photo, and only the album
        // builder uses it.
        if (count <= 0) count = 1
        val sourceType = params.getString("sourceType")
        val sizeType = params.getString("sizeType")
        val compression = params.getDouble("compression")
        var builder: AlbumBuilder
        // Any sourceType other than "camera" opens the album, with the photos loaded through
        // GlideEngine.
        if (sourceType == "camera") {
            builder = EasyPhotos.createCamera(activity, true)
        } else {
            builder = EasyPhotos.createAlbum(activity, false, false, GlideEngine.getInstance())
            builder.setCount(count)
        }
        // The list is shared by every per-photo step below, and its size is the only signal that
        // all photos have been handled.
        var list: ArrayList<ImageResult> = arrayListOf()
        // The authority is the app package plus ".fileprovider", which the camera flow uses to
        // hand out a content URI for the captured image.
        builder.setFileProviderAuthority(
            SystemUtils.getAppPackage(activity) + ".fileprovider"
        ).start(object : SelectCallback() {
            override fun onResult(photos: ArrayList<Photo>, isOriginal: Boolean) {
                // Any sizeType other than "compressed", including a missing one, copies the
                // untouched files.
                if (sizeType == "compressed") {
                    photos.forEach { photo: Photo ->
                        val opts = BitmapFactory.Options().apply {
                            // This decode fills only outWidth and outHeight without allocating the
                            // bitmap, so measuring a large photo stays cheap.
                            inJustDecodeBounds = true
                        }
                        BitmapFactory.decodeFile(photo.path, opts)
                        // compression scales both sides: a 4000x3000 photo with compression 0.5 is
                        // resized to 2000x1500, and toInt truncates any fraction.
                        val w = opts.outWidth * compression
                        val h = opts.outHeight * compression
                        CompressUtils.compressImage(activity, photo.path, w.toInt(), h.toInt()) { file: File, fileName: String ->
                            list.add(ImageResult(path = fileName, url = JsLibrary.getTrustServerUrl() + fileName))
                            LogUtils.d("print", JsLibrary.getTrustServerUrl() + fileName)
                            // Results come back through the compression callback, so success is
                            // sent only from the call that adds the last entry. With three photos,
                            // that is the third arrival.
                            if (list.size == photos.size) {
                                val map = HashMap<String, Any>().apply {
                                    put("imageList", list)
                                }
                                responseSuccess(success, map)
                            }
                        }
                    }
                } else {
                    photos.forEach { photo: Photo ->
                        val newFileName: String = JsLibrary.getImageFilePath()
                        val newPath: String = JsLibrary.getLibraryServerPath() + newFileName
                        FileUtils.copy(File(photo.path), File(newPath))
                        list.add(ImageResult(path = newFileName, url = JsLibrary.getTrustServerUrl() + newFileName))
                        LogUtils.d("print", JsLibrary.getTrustServerUrl() + newFileName)
                        if (list.size == photos.size) {
                            val map = HashMap<String, Any>().apply {
                                put("imageList", list)
                            }
                            responseSuccess(success, map)
                        }
                    }
                }
            }

            override fun onCancel() {
                // A cancel is still a success, but the map carries no imageList key.
                responseSuccess(success, HashMap<String, Any>())
            }
        })
    }

    @JSBridgeMethod
    fun saveImageToPhotosAlbum(params: JBMap, success: JBCallback, error: JBCallback) {
        if (!params.hasKey("filePath")) {
            responseError(error)
            return
        }
        val filePath = params.getString("filePath")
        val map = HashMap<String, Any>().apply {
            // The status is 1 when FileUtils.saveImageAlbum reports true, otherwise 0; a missing
            // filePath is an error instead.
            put("status", if (FileUtils.saveImageAlbum(filePath, context)) 1 else 0)
        }
        responseSuccess(success, map)
    }

    //接收Observer
    override fun update(type: String, data: Any?) {

    }
}
