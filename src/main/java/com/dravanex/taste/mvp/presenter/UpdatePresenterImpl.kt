/*
 * Drives updates of the H5 zip. When an app update is needed, it only asks the view to open the
 * app market. Otherwise it downloads the zip for the given version into the app's files directory
 * on a new background thread and forwards percentage progress to the view. startUpgrade is a
 * separate call that hands the version to H5ZipOperator.doUpdate and reports success or failure.
 * Progress callbacks run on the download thread, while download failures are posted to the main
 * looper. All view calls go through BasePresenter's weak reference, so they are dropped once the
 * view is detached.
 */
package com.dravanex.taste.mvp.presenter

import android.content.Context
import android.os.Handler
import android.os.Looper

import com.dravanex.plus.qnlogutils.QNLoggerUtils
import com.dravanex.taste.mvp.base.BasePresenter
import com.dravanex.taste.mvp.view.UpdateView
import com.dravanex.taste.util.ProgressResponseListener
import com.yolanda.health.qingniuplus.server.controller.H5ZipOperator

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * 更新逻辑实现
 */
class UpdatePresenterImpl(mView: UpdateView) : BasePresenter<UpdateView>(
    mView
) {
    /**
     * Set from outside. It only stops progress from reaching the view; the download thread keeps
     * running, and a failure is still reported.
     */
    var hasCancel = false

    /**
     * For example, version "1.2.3" gives <filesDir>/1.2.3.zip, and an empty version gives
     * <filesDir>/dist.zip.
     */
    private fun getUpdateFilePath(context: Context, fileName: String = ""): String {
        return if (fileName.isNotEmpty()) {
            context.filesDir.absolutePath + File.separator + fileName + ".zip"
        } else {
            context.filesDir.absolutePath + File.separator + "dist.zip"
        }
    }

    /**
     * With needUpdateApp true, nothing is downloaded.
     */
    fun downLoad(context: Context, downloadUrl: String, h5UpdateVersion: String, needUpdateApp: Boolean) {
        if (needUpdateApp) {
            // 需要更新整个app，跳转应用市场
            view?.onShowAppMarket()
            return
        }
        downLoad(downloadUrl, getUpdateFilePath(context, h5UpdateVersion), object : ProgressResponseListener {
            override fun onFailure(e: Throwable?) {
                QNLoggerUtils.d(TAG, e.toString())
                view?.onUpgradeFailure()
            }

            // Called directly from the download thread for each chunk, not on the main thread.
            override fun onResponseProgress(bytesRead: Long, contentLength: Long, done: Boolean) {
                // Integer percentage by Long division: 512 of 2048 bytes gives (100*512)/2048 =
                // 25, and 2047 of 2048 still gives 99.
                val progress: Int = String.format("%d", (100 * bytesRead) / contentLength).toInt()
                QNLoggerUtils.d(TAG, "${bytesRead}----${contentLength}----${done}----${progress}")
                // The percentage has already been computed and logged at this point; only the view
                // update is skipped.
                if (hasCancel) {
                    //主动取消后不再回调进度
                    return
                }
                view?.onDownloadProgress(progress, h5UpdateVersion)
            }

        })
    }

    /**
     * Success is reported only if doUpdate returns without throwing. Any exception it throws
     * becomes onUpgradeFailure.
     */
    fun startUpgrade(context: Context, h5UpdateVersion: String) {
        try {
            H5ZipOperator.doUpdate(context, h5UpdateVersion)
            view?.onUpgradeSuccess()
        } catch (e: Exception) {
            view?.onUpgradeFailure()
        }
    }

    companion object {
        val TAG: String = "UpdatePresenterImpl"
    }


    /**
     * Each call starts its own thread, and success produces no separate callback. Callers learn of
     * it only through the progress updates, while errors arrive through onFailure.
     */
    private fun downLoad(url: String, filePath: String, progressListener: ProgressResponseListener? = null) {
        object : Thread() {
            override fun run() {
                val inputStream: InputStream
                val mainHandler = Handler(Looper.getMainLooper())
                var fos: FileOutputStream? = null
                var connection: HttpURLConnection? = null
                try {
                    connection = URL(url).openConnection() as HttpURLConnection
                    // 5000 ms limits for both connecting and each read. A timeout throws and ends
                    // up in the catch block below.
                    connection.readTimeout = 5000
                    connection.connectTimeout = 5000
                    connection.setRequestProperty("Charset", "UTF-8")
                    connection.requestMethod = "GET"
                    // Only status 200 is downloaded. Any other status, such as 404, throws
                    // IOException("HTTP 404"), which the catch block reports as a failure.
                    if (connection.responseCode == 200) {
                        val file = File(filePath)
                        val parentFile = file.parentFile
                        if (parentFile?.exists() == false) {
                            parentFile.mkdirs()
                        }
                        // Removes a file left by an earlier attempt for the same version before
                        // writing.
                        if (file.exists()) {
                            file.delete()
                        }
                        inputStream = connection.inputStream
                        if (inputStream != null) {
                            fos = FileOutputStream(File(filePath))
                            val buf = ByteArray(1024)
                            var ch: Int
                            var progress: Long = 0
                            // Reads 1024-byte chunks until read returns -1. Each chunk is written,
                            // then the running byte total is reported together with the server's
                            // content length.
                            ch = inputStream.read(buf)
                            while (ch != -1) {
                                fos.write(buf, 0, ch)
                                progress += if (ch != -1) ch.toLong() else 0
                                progressListener?.onResponseProgress(
                                    progress, connection.contentLength
                                        .toLong(), ch <= 0
                                )
                                ch = inputStream.read(buf)
                            }
                        }
                        fos?.flush()
                        fos?.close()
                    } else {
                        throw IOException("HTTP " + connection.responseCode)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Posted to the main looper, so onFailure, and with it onUpgradeFailure, runs
                    // on the main thread.
                    mainHandler.post(Runnable { progressListener?.onFailure(e) })
                } finally {
                    // Runs on success and on failure, releasing the file stream and the
                    // connection.
                    fos?.close()
                    connection?.disconnect()
                }
            }
        }.start()
    }
}
