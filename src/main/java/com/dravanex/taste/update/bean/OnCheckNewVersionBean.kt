package com.dravanex.taste.update.bean

/**
 * 检测新版本的结果
 */
data class OnCheckNewVersionBean(
    var isNeedUpdateApp: Boolean = false,
    var isNeedUpdateHtml: Boolean = false,
    var latestAppVersion: LatestVersionBean = LatestVersionBean(),
    var latestHtmlVersion: LatestVersionBean = LatestVersionBean()
)

/**
 * 最新版本信息
 */
data class LatestVersionBean(
    var versionNumber: String = "",
    var downloadUrl: String = "",
    var tips: String = "",
    var mustLevelup: Int = 0, //0 可选升级
    var silentUpdate: String = "" //"1" 静默升级
)
