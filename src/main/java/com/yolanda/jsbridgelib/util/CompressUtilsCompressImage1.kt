package com.yolanda.jsbridgelib.util

import android.content.Context

import com.yolanda.jsbridgelib.common.JsLibrary

import id.zelory.compressor.Compressor
import id.zelory.compressor.constraint.destination
import id.zelory.compressor.constraint.resolution

import java.io.File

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
