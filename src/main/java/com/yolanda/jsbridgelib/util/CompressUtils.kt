/*
 * Resizes an image on an IO coroutine and hands the result back on the main thread.
 * CompressUtils.compressImage launches the top-level suspend compressImage in GlobalScope. That
 * function writes the resized copy to the library server path joined with the name from
 * JsLibrary.getImageFilePath, then calls back with the file and that name. The wrapper posts that
 * callback to a main-looper Handler.
 */
package com.yolanda.jsbridgelib.util

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.yolanda.jsbridgelib.common.JsLibrary
import id.zelory.compressor.Compressor
import id.zelory.compressor.constraint.destination
import id.zelory.compressor.constraint.resolution
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.io.File

object CompressUtils {

    private val handler = Handler(Looper.getMainLooper())

    /**
     * 压缩图片到本地服务目录，主线程回调压缩后的文件与其相对服务根目录的路径
     */
    fun compressImage(context: Context, path: String, newWidth: Int, newHeight: Int, onSuccess: (File, String) -> Unit) {
        // If Compressor throws, onSuccess is never called.
        GlobalScope.launch(Dispatchers.IO) {
            com.yolanda.jsbridgelib.util.compressImage(context, path, { file, name ->
                handler.post { onSuccess(file, name) }
            }, newWidth, newHeight)
        }
    }
}

/**
 * Writes a resized copy under the library server path. onSuccess receives the file and the bare
 * generated name, not the full path.
 */
internal suspend fun compressImage(
    context: Context,
    path: String,
    onSuccess: (File, String) -> Unit,
    newWidth: Int,
    newHeight: Int
) {
    val fileName = JsLibrary.getImageFilePath()
    val newFileName = JsLibrary.getLibraryServerPath() + fileName
    val fileInput = File(path)
    val compressedFile =
        Compressor.compress(context, fileInput) {
            resolution(newWidth, newHeight)
            destination(File(newFileName))
        }
    onSuccess(compressedFile, fileName)

}
