/*
 * Receives byte counts and a done flag while data arrives, or a failure.
 */
package com.dravanex.taste.util

/**
 * 下载进度回调
 */
interface ProgressResponseListener {
    fun onResponseProgress(bytesRead: Long, contentLength: Long, done: Boolean)

    fun onFailure(error: Throwable?)
}
