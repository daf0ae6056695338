/*
 * Converts images between Base64 strings and bitmaps, rotates and scales bitmaps, and writes them
 * as JPEG files. base64ToBitmap builds a shared LRU memory cache on its first call, keyed by the
 * full input string, so decoding the same string again returns the cached bitmap.
 * getPersistImageDir asks for storage permissions, then creates and emits a directory path under
 * the app's files directory. getImageFilePath creates a uniquely named empty file in a directory,
 * and saveImage writes a bitmap into that path.
 */
package com.yolanda.health.qingniuplus.server.utils

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.os.Environment
import android.util.Base64
import android.util.LruCache
import com.dravanex.taste.application.BaseApplication
import com.yolanda.kitchen.util.permission.PermissionTools
import io.reactivex.Observable
import java.io.BufferedOutputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.SoftReference
import java.util.UUID

object ImageBase64Util {

   private const val H5_IMAGE_PERSIST_DIR = "/h5Image/persist"

    /**
     * Cache capacity in kilobytes; zero means it has not been computed yet.
     */
    private var cacheSize:Int = 0

    /**
     * Entries are measured in kilobytes, so their total stays within cacheSize.
     */
    private var mMemoryCache:LruCache<String,Bitmap>? = null


    /**
     * 照片转正
     */
    fun adjustPhotoRotation(bm: Bitmap, orientationDegree: Int): Bitmap? {
        val matrix:Matrix = Matrix()
        // Pivoting on the centre makes createBitmap return the rotated bounding box, e.g. 90
        // degrees turns 400x300 into 300x400.
        matrix.setRotate(orientationDegree.toFloat(), bm.width / 2.toFloat(), bm.height / 2.toFloat())
        val width = bm.width
        val height = bm.height

        var bitmap:Bitmap? = null
        try {
            // Returns null when memory runs out instead of throwing.
            bitmap = Bitmap.createBitmap(bm,0,0,width,height,matrix,true)
        }catch (e: OutOfMemoryError) {
            //发生图片溢出
        }
        return bitmap
    }

    /**
     * base64转bitmap
     */
    fun base64ToBitmap(base64Data: String): Bitmap? {
        if (cacheSize == 0) {
            // For example, a 256 MB heap gives 262144 KB, so cacheSize becomes 32768 KB, an eighth
            // of the heap.
            val maxMemory: Long = Runtime.getRuntime().maxMemory() / 1024
            cacheSize = (maxMemory/8).toInt()
        }
        if (mMemoryCache == null){
            mMemoryCache = object:LruCache<String,Bitmap>(cacheSize) {
                // A 1000x1000 ARGB_8888 bitmap is 4,000,000 bytes and counts as 3906.
                override fun sizeOf(key: String, values: Bitmap): Int = values.byteCount / 1024
            }
        }


        var bais: ByteArrayInputStream? = null
        var softRef: SoftReference<Bitmap>? = null

        var bitmap = mMemoryCache?.get(base64Data)

        try {
            if (bitmap == null) {

                val bitmapArray: ByteArray
                // A data URI such as "data:image/png;base64,AAAA" splits into two parts and the
                // payload is decoded. A string with no comma is decoded whole, and one with two or
                // more commas decodes only the text before the first comma.
                val bit64 = base64Data.split(",")
                bitmapArray = if (bit64.size == 2) {
                    Base64.decode(bit64[1], Base64.NO_WRAP)
                } else {
                    Base64.decode(bit64[0], Base64.NO_WRAP)
                }
                bais = ByteArrayInputStream(bitmapArray)
                // decodeStream gives null for bytes that are not an image. LruCache.put rejects a
                // null value by throwing, the catch below handles it, and the method returns null
                // without caching anything.
                softRef = SoftReference(BitmapFactory.decodeStream(bais))
                bitmap = softRef.get()
                // recycle the reference
                softRef?.clear()
                // caching the bitmap
                mMemoryCache?.put(base64Data,bitmap)
            }


        } catch (e: java.lang.Exception) {
            // Invalid Base64 also lands here with an IllegalArgumentException.
            e.printStackTrace()
        } finally {
            try {
                bais?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            System.gc()
        }

        return bitmap
    }


    /**
     * 图片转成string
     */
    fun bitmapToBase64(bitmap: Bitmap): String {
        var result = ""
        val baos = ByteArrayOutputStream()
        try {
            // JPEG has no alpha channel, so transparent pixels are lost.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)
            baos.flush()
            baos.close()
            val bitmapByte = baos.toByteArray()
            // The output has no line breaks and no data-URI prefix, so base64ToBitmap decodes it
            // through its single-part branch.
            result = Base64.encodeToString(bitmapByte, Base64.NO_WRAP)
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                baos.flush()
                baos.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
        return result
    }

    /**
     * 缩放图片到指定宽高
     */
    fun resizeImage(bitmap: Bitmap, width: Int, height: Int): Bitmap {
        val bmpWidth = bitmap.width
        val bmpHeight = bitmap.height
        //缩放图片的尺寸
        var scaleWidth = width.toFloat() / bmpWidth
        // The two axes scale independently, so aspect ratio is not kept: 200x100 resized to 50x50
        // uses 0.25 and 0.5.
        var scaleHeight = height.toFloat() / bmpHeight
        var matrix = Matrix()
        matrix.postScale(scaleWidth, scaleHeight)
        //new Bitmap
        return Bitmap.createBitmap(bitmap, 0, 0, bmpWidth, bmpHeight, matrix, true)
    }

    fun getImageFilePath(imgDirPath: String): String {
        // A random UUID followed by the current millis makes a collision practically impossible.
        val imgName = UUID.randomUUID().toString() + System.currentTimeMillis() + ".jpg"
        var imgDir: File = File(imgDirPath)
        if (!imgDir.exists()) {
            imgDir.mkdirs()
        }
        val imgFile: File = File(imgDir, imgName)
        if (!imgFile.exists()) {
            // Creates an empty file, so the path exists before saveImage fills it.
            imgFile.createNewFile()
        }
        return imgFile.absolutePath
    }

    //保存图片
    @Throws(java.lang.Exception::class)
    fun saveImage(path: String, bitmap: Bitmap) {
        // use closes the stream even if compress throws; the exception still reaches the caller.
        BufferedOutputStream(FileOutputStream(path)).use { bos ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos)
            bos.flush()
        }
    }

    //判断是否有SD卡可用
    fun storageAvailable(): Boolean {
        // True only when external storage is mounted and its root is writable.
        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            val sdCardDir = Environment.getExternalStorageDirectory()
            return File(sdCardDir.absolutePath).canWrite()
        }
        return false
    }

    fun getPersistImageDir(activity:Activity):Observable<String> {
        // The permission result arrives as a Boolean. The emitted path is always the internal one,
        // whatever that result is.
        return PermissionTools.requestPermissions(activity, Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE).flatMap {
            val application = BaseApplication.getInstance()!!

            val imgPersistToSaveDirPath =
                application.filesDir.absolutePath + File.separator + "dist" + H5_IMAGE_PERSIST_DIR
            if (it && storageAvailable()) {
                val externalDirPath =
                    android.os.Environment.getExternalStorageDirectory().absolutePath + File.separator + H5_IMAGE_PERSIST_DIR
            }

            val imgDir = File(imgPersistToSaveDirPath)
            if (!imgDir.exists()){
                // mkdirs also creates missing parent directories.
                imgDir.mkdirs()
            }
            Observable.just(imgPersistToSaveDirPath)
        }
    }

    fun deleteFile(path: String) {
        val file = File(path)
        // A missing path is ignored, and the result of delete is not checked.
        if (file.exists()) {
            file.delete()
        }
    }
}
