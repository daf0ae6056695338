/*
 * Uploads local files with the Qiniu SDK. uploadFile builds a fresh configuration on each call,
 * using either a region zone or a host taken from a system property, and reports the returned key
 * or a failure. uploadMoreFile starts one upload per path and gathers the keys. Once every upload
 * succeeds, it answers with the keys in input order.
 */
package com.yolanda.jsbridgelib.common

import com.qiniu.android.common.FixedZone
import com.qiniu.android.common.Zone
import com.qiniu.android.storage.Configuration
import com.qiniu.android.storage.UploadManager
import java.io.File

object QnUploadHelper {

    /**
     * An unknown region name gives null; the zone is then left unset, so the builder's default
     * applies.
     */
    private operator fun get(zone: String): Zone? {
        return when (zone) {
            "northAmerica" -> FixedZone.zoneNa0
            "northChina" -> FixedZone.zone1
            "eastChina" -> FixedZone.zone0
            "southChina" -> FixedZone.zone2
            else -> null
        }
    }

    /**
     * 上传服务地址(host:port)，设置后替代七牛的区域地址，走http
     */
    const val UPLOAD_HOST_PROPERTY = "qiniu.upload.host"

    private fun uploadFile(
        filePath: String,
        zone: String,
        token: String,
        success: (key: String) -> Unit,
        failed: (() -> Unit)? = null
    ) {
        // When this property is set, uploads go over plain http to that host; otherwise they use
        // https to the region zone.
        val upHost = System.getProperty(UPLOAD_HOST_PROPERTY)
        Configuration.Builder()
            .useHttps(upHost.isNullOrEmpty())
            .connectTimeout(10)           // 链接超时
            .responseTimeout(10)
            .apply {
                (if (upHost.isNullOrEmpty()) get(zone) else FixedZone(arrayOf(upHost)))?.let {
                    zone(it)
                }
            }
            .build()
            .run {
                // The local file path is also used as the upload key.
                UploadManager(this).put(
                    File(filePath),
                    filePath,
                    token,
                    { _, info, response ->
                        //res包含hash、key等信息，具体字段取决于上传策略的设置
                        info?.let {
                            // When info is null, neither callback runs.
                            if (info.isOK) {
                                // A response without a key gives an empty string instead of a
                                // failure.
                                var targetKey = ""
                                response?.optString("key")?.let {
                                    targetKey = it
                                }
                                success(targetKey)
                            } else {
                                failed?.invoke()
                            }
                        }
                    }, null
                )
            }
    }

    fun uploadMoreFile(filePath: ArrayList<String>, zone: String, token: String, callback: (list: List<String>) -> Unit) {
        val list = ArrayList<Pair<Int, String>>()
        var failed = false
        for (path in filePath) {
            uploadFile(
                path,
                zone,
                token,
                { key ->
                    val index = filePath.indexOf(path)
                    list.add(Pair(index, key))
                    if (list.size == filePath.size) {
                        val targetList = list.sortedBy { it.first }
                        val result = targetList.map { it.second }
                        callback(result)
                    }
                },
                // The first failure answers the batch once, with an empty list.
                { if (!failed) { failed = true; callback(ArrayList()) } }
            )
        }
    }


}
