/*
 * Asks the server for a newer H5 package and acts on the answer on the main thread. A silent
 * update downloads the zip named after the version. Once its progress reaches 100, that version is
 * recorded through H5ZipOperator as prepared. A non-silent update shows UpdateDialog instead. When
 * no update is needed or the request fails, the "prepare_update_h5_version" config entry is
 * cleared to an empty value.
 */
package com.dravanex.taste.util

import android.content.Context
import com.dravanex.plus.qnlogutils.QNLogConstant
import com.dravanex.plus.qnlogutils.QNLoggerUtils
import com.dravanex.taste.db.SystemConfigRepositoryImpl
import com.dravanex.taste.update.bean.OnCheckNewVersionBean
import com.dravanex.taste.update.impl.SystemApiStore
import com.yolanda.health.qingniuplus.server.controller.H5ZipOperator
import com.yolanda.kitchen.system.dialog.UpdateDialog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

object VersionHelper {
    /**
     * Created on the first check and reused by later ones.
     */
    private val mSystemApiStore: SystemApiStore by lazy { SystemApiStore() }

    fun checkH5NewVersion(context: Context) {
        mSystemApiStore.fetchNewVersion()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ it: OnCheckNewVersionBean ->
                if (it.isNeedUpdateApp || it.isNeedUpdateHtml) {
                    // 静默升级
                    if ((it.latestHtmlVersion?.silentUpdate ?: "") == "1") {
                        val downloadUrl = it.latestHtmlVersion.downloadUrl
                        val version = it.latestHtmlVersion.versionNumber
                        // If either the URL or the version is missing, nothing is downloaded and
                        // no prepared version is saved. Only a silentUpdate value of exactly "1"
                        // reaches this point; a null latestHtmlVersion goes to the dialog branch.
                        if (!downloadUrl.isNullOrEmpty() && !version.isNullOrEmpty()) {
                            UpgradeHelper.downLoad(
                                context, downloadUrl, version,
                                object : UpgradeHelper.UpdateCallback {

                                    override fun onFailure() {
                                        QNLoggerUtils.recordLog(QNLogConstant.TAG_H5, "h5静默升级包下载失败 版本${version}")
                                    }

                                    override fun onResponseProgress(progress: Int) {
                                        // Runs on the download thread. A value of 100 means the
                                        // whole body has been written, and a failed download only
                                        // logs.
                                        if (progress == 100) {
                                            QNLoggerUtils.recordLog(QNLogConstant.TAG_H5, "h5静默升级包下载完成 版本${version}")
                                            H5ZipOperator.savePrepareUpdateH5Version(version)
                                        }
                                    }
                                })
                        }
                    } else {
                        // 弹窗升级
                        UpdateDialog(context, it).show()
                    }
                } else {
                    // 不升级
                    SystemConfigRepositoryImpl.saveValue("prepare_update_h5_version", "", "", 0)
                }
            }, {
                // A failed check clears the prepared version in the same way as the no-update
                // case.
                SystemConfigRepositoryImpl.saveValue("prepare_update_h5_version", "", "", 0)
            })
    }

}
