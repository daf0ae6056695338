/*
 * Wraps the callback-based FileUploader.uploadFile into an Observable that either emits the stored
 * key once and completes, or fails. Nothing runs until subscription, and each subscription starts
 * its own upload.
 */
package com.dravanex.plus.qnlogutils

import com.dravanex.taste.util.FileUploader
import com.qiniu.android.common.Zone
import io.reactivex.Observable
import java.io.File

/**
 * 上传日志压缩包到七牛空间 nameSpace，发出存储后的 key
 */
object QNLogUploader {

    fun uploadLogFile(logDirPath: String, zipFilePath: String, nameSpace: String, zone: Zone?): Observable<String> =
        Observable.create { emitter ->
            if (!File(zipFilePath).exists()) {
                // Fails at once, without calling the uploader, when the zip file is absent.
                emitter.onError(IllegalStateException("log zip missing: $zipFilePath"))
                return@create
            }
            FileUploader.uploadFile(nameSpace, zipFilePath, { key ->
                emitter.onNext(key)
                emitter.onComplete()
            }, {
                emitter.onError(IllegalStateException("log upload failed"))
            })
        }
}
