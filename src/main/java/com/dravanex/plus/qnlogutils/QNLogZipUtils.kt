/*
 * Zips every file under a directory, with entry paths relative to it. Also unpacks an archive into
 * a directory, refusing entries that would resolve outside it.
 */
package com.dravanex.plus.qnlogutils

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

/**
 * zip 压缩与解压
 */
object QNLogZipUtils {

    /**
     * 解压 zipPath 到 targetPath，已有文件被覆盖；条目不得跳出目标目录
     */
    @Throws(IOException::class)
    fun unzip(zipPath: String, targetPath: String) {
        val target = File(targetPath)
        target.mkdirs()
        // The trailing separator stops a sibling such as /data/out2 from passing the prefix check
        // for /data/out.
        val targetCanonical = target.canonicalPath + File.separator
        ZipFile(zipPath).use { zip ->
            for (entry in zip.entries()) {
                val out = File(target, entry.name)
                // Canonical paths resolve ".." and links, so an entry named "../x" is caught.
                // Entries extracted before a refused one stay written, and the IOException stops
                // the rest.
                if (!out.canonicalPath.startsWith(targetCanonical)) {
                    throw IOException("invalid zip entry: " + entry.name)
                }
                if (entry.isDirectory) {
                    out.mkdirs()
                } else {
                    // Parent directories are made here as well, since an archive may list a file
                    // without its directory entries.
                    out.parentFile?.mkdirs()
                    zip.getInputStream(entry).use { input ->
                        FileOutputStream(out).use { output -> input.copyTo(output) }
                    }
                }
            }
        }
    }

    /**
     * 把文件夹 sourcePath 下的所有文件压缩到 zipPath
     */
    @Throws(IOException::class)
    fun zip(sourcePath: String, zipPath: String) {
        val source = File(sourcePath)
        // Only regular files become entries, each named by its path relative to sourcePath, so
        // empty directories are not stored. The file at zipPath is created or truncated first.
        ZipOutputStream(FileOutputStream(zipPath)).use { zos ->
            source.walkTopDown().filter { it.isFile }.forEach { file ->
                zos.putNextEntry(ZipEntry(file.relativeTo(source).path))
                file.inputStream().use { it.copyTo(zos) }
                zos.closeEntry()
            }
        }
    }
}
