/*
 * Small file helpers: recursive delete, and copying one asset file out to a directory.
 */
package com.dravanex.plus.qnlogutils

import android.content.Context
import java.io.File

/**
 * 文件复制与删除
 */
object FileZipUtils {

    /**
     * 删除文件或整个文件夹
     */
    fun deleteFile(file: File) {
        // Removes a directory's contents first and then the directory itself; the result is not
        // returned to the caller.
        file.deleteRecursively()
    }

    /**
     * 把 assets 中的文件复制到目录 destDir 下（同名覆盖）
     */
    fun copyAssetAndWrite(context: Context, fileName: String, destDir: String) {
        val dir = File(destDir)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        // use closes both streams even if the copy throws. outputStream truncates an existing
        // file, which gives the overwrite.
        context.assets.open(fileName).use { input ->
            File(dir, fileName).outputStream().use { output -> input.copyTo(output) }
        }
    }
}
