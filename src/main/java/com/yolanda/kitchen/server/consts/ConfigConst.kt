package com.yolanda.kitchen.server.consts

//配置参数
object ConfigConst {
    /**
     * Unlike the const entries below, this is a runtime val and is not inlined.
     */
    val port = 7100
    //存放本地 h5 目录文件夹
    const val LOCAL_SERVER_DIR = "dist"
    //本地已更新的 h5 版本号
    const val LOCAL_UPDATE_H5_VERSION = "local_update_h5_version"
    //准备更新的版本号
    const val PREPARE_UPDATE_H5_VERSION = "prepare_update_h5_version"
    //存放远程下载的zip 文件名
    const val DEST_ZIP = "dist.zip"

}
