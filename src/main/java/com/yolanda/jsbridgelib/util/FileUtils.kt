/*
 * File helpers for the bridge. They copy files, read text from assets or from a path into one
 * string, build the image cache path from JsLibrary, and save an image file into the device
 * gallery through MediaStore. Errors are printed or swallowed rather than thrown. Callers
 * therefore get a partial or empty string, a possibly incomplete copy, or false from the gallery
 * save.
 */
package com.yolanda.jsbridgelib.util

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import com.yolanda.jsbridgelib.common.JsLibrary

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileReader
import java.io.IOException
import java.io.InputStreamReader

object FileUtils {

    /**
     * The display name is this prefix followed by the digits of System.currentTimeMillis().
     */
    const val FILE_NAME_PREFIX = "jslibrary_custom"

    //文件复制
    fun copy(source: File, target: File) {
        var fis: FileInputStream? = null
        var fos: FileOutputStream? = null
        try {
            fis = FileInputStream(source)
            fos = FileOutputStream(target)
            var len: Int
            val buff = ByteArray(1024)
            // Copies up to 1024 bytes per pass and writes exactly len bytes. The loop ends when
            // read returns -1 at end of stream.
            while (fis.read(buff).also { len = it } > 0) {
                fos.write(buff, 0, len)
            }
        } catch (e: Exception) {
            // The failure is only printed, so target may be left partly written.
            e.printStackTrace()
        } finally {
            try {
                fis?.close()
                fos?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * 生成压缩用的文件路径
     */
    fun createCacheImagePath(): String {
        // Plain concatenation with no separator added, so any slash between the two parts has to
        // come from JsLibrary.
        return JsLibrary.getLibraryServerPath() + JsLibrary.getImageFilePath()
    }

    /**
     * 获取 assert中的json
     */
    fun getAssetJson(fileName: String?, context: Context): String {
        val tempString = StringBuilder()
        try {
            val asset = context.assets
            // A null fileName throws at !!, which the catch below turns into an empty result.
            val br = BufferedReader(InputStreamReader(asset.open(fileName!!)))
            // forEachLine closes the reader when done and drops line breaks, so a multi-line JSON
            // file comes back as one line.
            br.forEachLine {
                tempString.append(it)
            }

        } catch (e: Exception) {
            // 读取失败时返回已读取的内容
        }
        return tempString.toString()
    }

    /**
     * 读取指定路径文件中的json
     */
    fun getLoadJson(path: String): String {
        val tempString = StringBuilder()
        val file = File(path)
        // A missing file gives an empty string without trying to open it.
        if (!file.exists()) {
            return tempString.toString()
        }
        try {
            val br = BufferedReader(FileReader(file))
            br.forEachLine {
                tempString.append(it)
            }

        } catch (e: Exception) {
            // 读取失败时返回已读取的内容
        }
        return tempString.toString()
    }


    /**
     * 保存图片文件到相册
     * @param imageFile 图片文件路径
     * @return 是否保存成功
     */
    fun saveImageAlbum(imageFile: String, context: Context): Boolean {
        val bitmap = BitmapFactory.decodeFile(imageFile)
        //生成路径
        val localName = FILE_NAME_PREFIX + (System.currentTimeMillis())
        val values = ContentValues()
        values.put(MediaStore.Images.Media.DISPLAY_NAME, localName)
        values.put(MediaStore.Images.Media.DESCRIPTION, localName)
        // From Android Q on, the image goes under DCIM/diary via RELATIVE_PATH. Older versions
        // instead set the DATA column to a .JPEG path under the app's external files "image"
        // folder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(
                MediaStore.Images.Media.RELATIVE_PATH,
                Environment.DIRECTORY_DCIM + "/diary"
            )
        } else {
            val imageDir = context.getExternalFilesDir("")
            val file = File(imageDir!!.absolutePath + "/image/" + localName + ".JPEG")
            values.put(MediaStore.Images.ImageColumns.DATA, file.absolutePath)
        }
        //设置文件类型为image/JPEG
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        //执行insert操作，向系统文件夹中添加文件
        //EXTERNAL_CONTENT_URI代表外部存储器，该值不变
        val uri =
            context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        try {
            // Writes the decoded bitmap as JPEG at quality 100. If insert returned a null uri, the
            // !! throws and control goes to the catch.
            context.contentResolver.openOutputStream(uri!!)!!.use { stream ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
                stream.flush()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Deletes the inserted row so that a failed write leaves no empty entry in the
            // gallery.
            uri?.let { context.contentResolver.delete(it, null, null) }
            return false
        }
        //发送广播，通知图库更新
        val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
        intent.data = uri
        context.sendBroadcast(intent)
        return true
    }

}
