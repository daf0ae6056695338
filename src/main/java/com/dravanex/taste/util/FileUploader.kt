/*
 * Uploads a local file to Qiniu storage. Each call makes a fresh upload token for the bucket and
 * hands the file to one lazily built UploadManager. The stored key or a failure is then reported
 * through the caller's callbacks.
 */
package com.dravanex.taste.util

import android.util.Log
import com.qiniu.android.common.FixedZone
import com.qiniu.android.storage.Configuration
import com.qiniu.android.storage.UploadManager
import com.qiniu.util.Auth
import com.yolanda.jsbridgelib.common.QnUploadHelper
import java.io.File

object FileUploader {
    private const val ACCESS_KEY = "YOUR_QINIU_ACCESS_KEY"
    private const val SECRET_KEY = "YOUR_QINIU_SECRET_KEY"
    const val TAG = "FileUploader"

    // With QnUploadHelper.UPLOAD_HOST_PROPERTY set, uploads go to that host over http instead of Qiniu's zones.
    private val mUploadManager by lazy {
        val upHost = System.getProperty(QnUploadHelper.UPLOAD_HOST_PROPERTY)
        if (upHost.isNullOrEmpty()) UploadManager()
        else UploadManager(Configuration.Builder().useHttps(false).zone(FixedZone(arrayOf(upHost))).build())
    }

    /**
     * The token is signed from the two keys and scoped to the given bucket.
     */
    private fun getToken(bucket: String) = Auth.create(ACCESS_KEY, SECRET_KEY).uploadToken(bucket)

    fun uploadFile(
        bucket: String,
        filePath: String,
        method: (name: String) -> Unit,
        failed: (() -> Unit)? = null
    ) {
        // 重新生成token
        val uploadToken = getToken(bucket)
        val file = File(filePath)
        Log.e(TAG, "地址" + filePath)
        // A missing file returns without a word, so neither method nor failed is called.
        if (file.exists()) {
            mUploadManager.put(
                file,
                null,
                uploadToken,
                { key, info, response ->
                    Log.e(TAG, "地址" + info)
                    // With a null info, neither callback runs.
                    info?.run {
                        if (isOK) {
                            // The name passed on is the response's key field, or an empty string
                            // when the response is null.
                            val keyName = response?.getString("key") ?: ""
                            Log.e(TAG, "地址" + keyName)
                            method(keyName)
                        } else {
                            Log.e(TAG, "地址:failed")
                            failed?.invoke()
                        }
                    }
                },
                null
            )
        }
    }
}
