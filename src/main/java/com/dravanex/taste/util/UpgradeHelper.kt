/*
 * Compares dotted version strings and downloads an update zip into the app's files directory on a
 * background thread. The public downLoad builds the target path with getUpdateFilePath and passes
 * an adapter listener to the private downLoad. The private downLoad streams the HTTP body to disk
 * and reports byte counts, which the adapter turns into a percentage for an UpdateCallback.
 * Progress callbacks run on the download thread, while failures are posted to the main looper.
 */
package com.dravanex.taste.util

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.dravanex.taste.log.LogInterceptor
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

object UpgradeHelper {

    private val TAG = UpgradeHelper::class.java.name

    /**
     * Returns 1 when v1 is lower, -1 when v1 is higher and 0 when they are equal. It returns -5
     * when a segment is not an integer, because the exception from toInt leaves the sentinel
     * untouched. The shorter list is padded with "0", so "1.2" and "1.2.0" compare equal. Segments
     * compare as numbers, so "1.10" is higher than "1.9".
     */
    fun compareVersion(v1: String, v2: String): Int {
        var result = -5
        try {
            if (v1 == v2) {
                result = 0
            } else {
                val arr1 = v1.split(".").toMutableList()
                val arr2 = v2.split(".").toMutableList()
                val differ = arr2.size - arr1.size
                for (index in 0 until differ) {
                    arr1.add("0")
                }
                for (index in 0 until -differ) {
                    arr2.add("0")
                }
                for (i in arr1.indices) {
                    if (arr1[i].toInt() < arr2[i].toInt()) {
                        result = 1
                        break
                    }
                    if (arr1[i].toInt() > arr2[i].toInt()) {
                        result = -1
                        break
                    }
                }
                // Every segment matched after padding, so the versions count as equal even though
                // the strings differ.
                if (result == -5) {
                    result = 0
                }
            }
        } catch (e: Throwable) {
        }
        when (result) {
            -5 -> {
                LogInterceptor.logAndWirteH5("版本比较出错 版本一${v1} 版本二${v2}")
            }
            0 -> {
                LogInterceptor.logAndWirteH5("版本比较 ${v1} = ${v2}")
            }
            1 -> {
                LogInterceptor.logAndWirteH5("版本比较 ${v1} < ${v2}")
            }
            -1 -> {
                LogInterceptor.logAndWirteH5("版本比较 ${v1} > ${v2}")
            }
        }
        return result
    }

    /**
     * 下载zip
     */
    fun downLoad(context: Context, downloadUrl: String, fileName: String, callback: UpdateCallback? = null) {
        downLoad(downloadUrl, getUpdateFilePath(context, fileName), object : ProgressResponseListener {

            override fun onResponseProgress(bytesRead: Long, contentLength: Long, done: Boolean) {
                // Integer percentage of bytes written so far: 512 of 2048 bytes gives 25, and 100
                // is reached only when the byte count equals the reported length.
                val progress = String.format("%d", 100 * bytesRead / contentLength).toInt()
                LogInterceptor.logH5D(TAG, "$bytesRead----$contentLength----$done----$progress")
                callback?.onResponseProgress(progress)
            }

            override fun onFailure(error: Throwable?) {
                callback?.onFailure()
            }

        })
    }

    /**
     * A name of "1.2.3" yields <filesDir>/1.2.3.zip, and an empty name falls back to dist.zip.
     */
    fun getUpdateFilePath(context: Context, fileName: String = ""): String {
        return if (fileName.isNotEmpty()) {
            context.filesDir.absolutePath + File.separator + "${fileName}.zip"
        } else {
            context.filesDir.absolutePath + File.separator + "dist.zip"
        }
    }


    /**
     * @param url  完整下载路径
     * @param filePath 完整存储路径
     * @param progressListener 进度回调
     */
    private fun downLoad(url: String,
                         filePath: String,
                         progressListener: ProgressResponseListener? = null) {
        Thread {
            val mainHandler = Handler(Looper.getMainLooper())
            var httpConnection: HttpURLConnection? = null
            var fileOutputStream: FileOutputStream? = null
            try {
                httpConnection = URL(url).openConnection() as HttpURLConnection
                httpConnection.readTimeout = 5 * 1000
                httpConnection.connectTimeout = 5 * 1000
                httpConnection.setRequestProperty("Charset", "UTF-8")
                httpConnection.requestMethod = "GET"
                //成功打开连接
                if (httpConnection.responseCode == HttpURLConnection.HTTP_OK) {

                    val targetFile = File(filePath)
                    //判断存储的文件夹是否存在
                    if (targetFile.parentFile?.exists() == false) {
                        targetFile.parentFile?.mkdirs()
                    }
                    // Removes any existing file at the path so that the new download replaces it.
                    if (targetFile.exists()) {
                        targetFile.delete()
                    }

                    var read: Int
                    //文件当前下载的长度
                    var currentLength = 0L
                    httpConnection.inputStream?.let { inputStream ->

                        //文件存储
                        fileOutputStream = FileOutputStream(File(filePath))
                        val buffer = ByteArray(1024) //缓冲数组1kB
                        read = inputStream.read(buffer)
                        while (read != -1) {
                            fileOutputStream?.write(buffer, 0, read)
                            currentLength += if (read != -1) read else 0

                            progressListener?.onResponseProgress(currentLength, httpConnection.contentLength.toLong(), read <= 0)
                            read = inputStream.read(buffer)
                        }
                    }

                    fileOutputStream?.flush()
                    fileOutputStream?.close()
                } else {
                    // Sends any status other than 200 to the same catch as network errors, so the
                    // caller receives onFailure.
                    throw IOException("HTTP " + httpConnection.responseCode)
                }

            } catch (e: Exception) {
                e.printStackTrace()
                // Posted to the main thread, unlike the progress calls, which run on this worker
                // thread.
                mainHandler.post { progressListener?.onFailure(e) }
            } finally {
                fileOutputStream?.close()
                httpConnection?.disconnect()
            }

        }.start()
    }

    interface UpdateCallback {
        fun onFailure()
        fun onResponseProgress(progress: Int)
    }
}
