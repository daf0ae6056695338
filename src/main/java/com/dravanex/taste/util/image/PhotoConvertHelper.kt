package com.dravanex.taste.util.image

import com.huantansheng.easyphotos.models.album.entity.Photo
import com.dravanex.plus.qnlogutils.FileZipUtils
import com.dravanex.taste.application.BaseApplication
import com.dravanex.taste.log.LogInterceptor
import com.yolanda.jsbridgelib.common.JsLibrary
import java.io.File
import top.zibin.luban.Luban
import top.zibin.luban.OnCompressListener

object PhotoConvertHelper {
    const val H5_IMAGE_CACHE_DIR = "/h5Image/cache"
    /**
     * The application instance is non-null asserted, so this throws if
     * BaseApplication.getInstance() returns null.
     */
    val mContext: BaseApplication
        get() = BaseApplication.getInstance()!!

    /**
     * Each read rebuilds filesDir/dist/h5Image/cache and creates any missing directories, so the
     * folder exists again after deleteCache.
     */
    val cacheImageDir: File
        get() = File(mContext.filesDir.absolutePath + File.separator + "dist", H5_IMAGE_CACHE_DIR).apply {
            if (!this.exists()) {
                this.mkdirs()
            }
        }

    fun deleteCache() {
        FileZipUtils.deleteFile(cacheImageDir)
    }

    // 处理传回H5的图片列表
    fun doConvert(imgList: ArrayList<Photo>, method: (List<H5ImageBean>) -> Unit) {
        val h5ImageList = mutableListOf<H5ImageBean>()
        val cacheDir = cacheImageDir
        // Photos whose file is gone add no entry; with none left the page gets the empty list.
        val count = imgList.count { File(it.path).exists() }
        if (count == 0) method.invoke(h5ImageList)
        for (photo in imgList) {
            val file = File(photo.path)
            if (file.exists()) {
                // 图片先拷贝至网页目录下
                val imageDest = File(
                    cacheDir.absolutePath + File.separator + file.name
                )
                // Because the copy overwrites, two photos with the same file name end up sharing
                // one cached file.
                file.copyTo(imageDest, true)
                val url = "http://127.0.0.1:${JsLibrary.port}$H5_IMAGE_CACHE_DIR/${imageDest.name}"
                // Entries are appended in the order the compression callbacks fire, not
                // necessarily in imgList order.
                compressImage(imageDest.absolutePath) { path ->
                    h5ImageList.add(
                        H5ImageBean(
                            url = url,
                            path = path
                        )
                    )
                    // The callback fires only once every existing photo in imgList has added an entry.
                    if (h5ImageList.size == count) {
                        LogInterceptor.logAndWirteOther("图片列表已压缩完，共压缩${imgList.size}张，开始回调给h5")
                        method.invoke(h5ImageList)
                    } else {
                        LogInterceptor.logAndWirteOther("压缩未完成，已压缩${h5ImageList.size}张，共${imgList.size}张")
                    }
                }
            }
        }
    }

    // 将选择图片进行异步压缩
    fun compressImage(path: String, method: (String) -> Unit) {
        var compressedImgPath = ""
        Luban.with(mContext)
            .load(File(path))
            .ignoreBy(40)
            .setTargetDir(cacheImageDir.absolutePath)
            .filter { it.length > 0 }
            .setCompressListener(object : OnCompressListener {
                override fun onStart() {
                    LogInterceptor.logAndWirteOther("原始图片地址$path  原始图片大小${File(path).length()} Byte")
                }

                override fun onSuccess(file: File) {
                    compressedImgPath = file.absolutePath
                    LogInterceptor.logAndWirteOther("压缩后图片地址$compressedImgPath  压缩后图片大小${File(compressedImgPath).length()} Byte")
                    method.invoke(compressedImgPath)
                }

                override fun onError(e: Throwable?) {
                    LogInterceptor.logAndWirteOther("压缩图片出错$e")
                    // On failure the original path is passed on, so doConvert still reaches its
                    // count and calls back.
                    method.invoke(path)
                }
            }).launch()
    }
}
