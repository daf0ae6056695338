/*
 * Keeps the unpacked H5 bundle in filesDir/dist in line with two stored version strings: the
 * installed version and a pending downloaded one. initServerDir reads both and picks a source: the
 * dist.zip in assets (labelled 1.3.3), the downloaded package for the pending version, or nothing
 * when dist already exists. Each successful unpack records the installed version and clears the
 * pending one, so the next call sees no pending upgrade. Failures fall back through initServerDir
 * again. A failed download clears the pending version first, and a failed asset unpack retries
 * once, guarded by retryingFromAsset.
 */
package com.yolanda.health.qingniuplus.server.controller

import android.content.Context
import android.text.TextUtils
import com.dravanex.plus.qnlogutils.FileZipUtils
import com.dravanex.plus.qnlogutils.QNLogConstant
import com.dravanex.plus.qnlogutils.QNLogZipUtils
import com.dravanex.plus.qnlogutils.QNLoggerUtils
import com.dravanex.taste.db.SystemConfigRepositoryImpl
import com.dravanex.taste.util.UpgradeHelper
import java.io.File

object H5ZipOperator {
    /**
     * Set only while the asset catch block re-enters initServerDir, so that a second asset failure
     * inside that call does not recurse again.
     */
    private var retryingFromAsset = false

    /**
     * 解析Assets中的dist.zip文件
     * @param context
     */
    private fun initServerDirFromAsset(context: Context) {
        try {
            val prePath = context.filesDir.absolutePath
            // The update path without a version is deleted before the assets are unpacked, so a
            // leftover package at that path is discarded.
            val preZip = File(UpgradeHelper.getUpdateFilePath(context))
            if (preZip.exists()) {
                QNLoggerUtils.recordLog(
                    QNLogConstant.TAG_H5,
                    "AppConfig",
                    "存在preZip，删除"
                )
                FileZipUtils.deleteFile(preZip)
            }
            val serverFile = File(context.filesDir, "dist")
            if (!serverFile.exists() && !serverFile.isDirectory) {
                QNLoggerUtils.recordLog(
                    QNLogConstant.TAG_H5,
                    "AppConfig",
                    "没有目标文件夹，重新创建"
                )
            }
            // Copies the asset into filesDir as dist.zip, then unzips that copy into
            // filesDir/dist.
            FileZipUtils.copyAssetAndWrite(context, "dist.zip", prePath)
            val zipPath = File(context.filesDir, "dist.zip").absolutePath
            val targetPath = prePath + File.separator + "dist"
            QNLogZipUtils.unzip(zipPath, targetPath)
            // Recording 1.3.3 and clearing the pending version means any downloaded upgrade still
            // waiting is dropped after an asset unpack.
            saveLocalUpdateH5Version("1.3.3")
            clearPrepareUpdateH5Version()
        } catch (e: Exception) {
            // Pauses 2 s, then deletes the partial dist and re-runs the version decision in
            // initServerDir once; a failure in that second pass ends here.
            Thread.sleep(2000)
            QNLoggerUtils.recordLog(
                QNLogConstant.TAG_H5,
                "AppConfig",
                "解压文件失败"
            )
            val serverFile = File(context.filesDir, "dist")
            if (serverFile.exists()) {
                FileZipUtils.deleteFile(serverFile)
            }
            if (!retryingFromAsset) {
                retryingFromAsset = true
                initServerDir(context)
                retryingFromAsset = false
            }
        }
    }

    /**
     * 从下载的升级包中更新
     */
    private fun initServerDirFromDownload(context: Context, prepareH5Version: String) {
        try {
            doUpdate(context, prepareH5Version)
        } catch (ex: Exception) {
            QNLoggerUtils.recordLog(
                QNLogConstant.TAG_H5,
                "AppConfig",
                "静默升级失败"
            )
            //出异常，或者解压失败的，重置标示
            clearPrepareUpdateH5Version()
            // Because the pending version is now empty, this second pass cannot pick the download
            // branch again; it either unpacks the assets or keeps the existing dist.
            initServerDir(context)
        }
    }

    /**
     * 0. 判断当前Api中h5的版本（是否大于Assets目录下的h5版本 1.3.3）
     * 1. 读取数据库中H5的实际版本（LOCAL_UPDATE_H5_VERSION）
     * 2. 读取数据库中准备升级的版本（PREPARE_UPDATE_H5_VERSION）
     * Api文件版本 > 当前H5中版本（数据库中h5版本LOCAL_UPDATE_H5_VERSION为空）
     * 从assets目录下的dist.zip升级
     * H5当前版本（数据库中H5版本号LOCAL_UPDATE_H5_VERSION）< H5准备升级的版本号（PREPARE_UPDATE_H5_VERSION），
     * 从下载的升级包升级
     */
    @Synchronized
    fun initServerDir(context: Context) {
        // Synchronized on the object so two callers never unzip into dist at once. The retries in
        // the catch blocks re-enter on the same thread; the assets are retried once.
        val localUpdateH5Version = getLocalUpdateH5Version()
        val prepareUpdateH5Version = getPrepareUpdateH5Version()
        QNLoggerUtils.recordLog(
            QNLogConstant.TAG_H5,
            "AppConfig",
            "Api中h5的版本: 1.3.3 数据库记录的h5版本: $localUpdateH5Version 准备静默升级的版本: $prepareUpdateH5Version"
        )
        // An empty installed version always takes the asset branch; otherwise the asset branch is
        // taken when compareVersion(installed, 1.3.3) returns 1.
        if (TextUtils.isEmpty(localUpdateH5Version)
            || UpgradeHelper.compareVersion(
                localUpdateH5Version,
                "1.3.3"
            ) == 1
        ) {
            //从assets中解压
            QNLoggerUtils.recordLog(
                QNLogConstant.TAG_H5,
                "AppConfig",
                "从Asset目录升级，旧版本: ${localUpdateH5Version} 新版本: 1.3.3"
            )
            initServerDirFromAsset(context)
        } else {
            //判断时候要进行解压
            if (!TextUtils.isEmpty(localUpdateH5Version)
                && !TextUtils.isEmpty(prepareUpdateH5Version)
                && UpgradeHelper.compareVersion(localUpdateH5Version, prepareUpdateH5Version) == 1
            ) {
                // This branch needs both versions to be non-empty and compareVersion(installed,
                // pending) to return 1, so an empty pending version never gets here.
                QNLoggerUtils.recordLog(
                    QNLogConstant.TAG_H5,
                    "AppConfig",
                    "从下载的升级包静默升级，旧版本: ${localUpdateH5Version} 新版本: ${prepareUpdateH5Version}"
                )
                initServerDirFromDownload(context, prepareUpdateH5Version)
            } else {
                //版本律号没变化，要判断目前目录下的文件存在不存在
                val serverFile = File(context.filesDir, "dist")
                // With no version change, the assets are unpacked again only if dist is missing;
                // an existing dist is kept as it is, whatever it contains.
                if (!serverFile.exists()) {
                    QNLoggerUtils.recordLog(
                        QNLogConstant.TAG_H5,
                        "AppConfig",
                        "本地h5文件夹为空，重新初始化 目标版本: 1.3.3"
                    )
                    initServerDirFromAsset(context)
                } else {
                    QNLoggerUtils.recordLog(
                        QNLogConstant.TAG_H5,
                        "AppConfig",
                        "本地服务器目录正常，无需再次初始化"
                    )
                }
            }
        }
    }

    /**
     * 执行更新
     * @param context Context
     */
    @Throws(Exception::class)
    fun doUpdate(context: Context, version: String) {
        // A missing package raises a plain Exception, which initServerDirFromDownload catches to
        // clear the pending version and fall back.
        val unzipFile = File(UpgradeHelper.getUpdateFilePath(context, version))
        if (!unzipFile.exists()) {
            throw Exception()
        }
        val zipPath = unzipFile.absolutePath
        val distFile = File(context.filesDir, "dist")
        if (!distFile.exists()) {
            distFile.mkdirs()
        }
        val targetPath = distFile.absolutePath
        // The package is deleted and the versions are updated only after unzip returns; if unzip
        // throws, the stored versions stay unchanged here and the package file remains.
        QNLogZipUtils.unzip(zipPath, targetPath)
        FileZipUtils.deleteFile(unzipFile)
        saveLocalUpdateH5Version(version)
        clearPrepareUpdateH5Version()
    }

    /**
     * 缓存本地的h5版本号
     * @param version String
     */
    private fun saveLocalUpdateH5Version(version: String) {
        SystemConfigRepositoryImpl.saveValue(
            "local_update_h5_version",
            version,
            "",
            0
        )
    }

    /**
     * 获取本地的H5版本号
     * @return String
     */
    fun getLocalUpdateH5Version(): String {
        return SystemConfigRepositoryImpl.getStringValue(
            "local_update_h5_version",
            "",
            ""
        )
    }

    /**
     * 清除准备更新的版本号（更新完成后解压了更新包后需要清理）
     */
    private fun clearPrepareUpdateH5Version() {
        // Writing an empty string is how the pending upgrade is cleared; getPrepareUpdateH5Version
        // then returns it, and TextUtils.isEmpty treats it as no upgrade.
        SystemConfigRepositoryImpl.saveValue(
            "prepare_update_h5_version",
            "",
            "",
            0
        )
    }

    /**
     * 获取准备更新的版本号
     * @return String
     */
    private fun getPrepareUpdateH5Version(): String {
        return SystemConfigRepositoryImpl.getStringValue(
            "prepare_update_h5_version",
            "",
            ""
        )
    }

    /**
     * 保存准备更新的版本号
     */
    fun savePrepareUpdateH5Version(version: String) {
        // Stores the pending version that the next initServerDir call compares with the installed
        // one. The package must already exist at getUpdateFilePath(context, version), or doUpdate
        // throws.
        SystemConfigRepositoryImpl.saveValue(
            "prepare_update_h5_version",
            version,
            "",
            0
        )
    }
}
