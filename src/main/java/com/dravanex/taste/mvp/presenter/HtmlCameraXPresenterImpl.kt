/*
 * Drives a CameraX capture screen for the page. onResume binds a fresh LifecycleCameraController
 * to the view and its preview, takePhoto saves a JPEG into the image cache directory, and
 * doPickLocalPicture lets the user choose one album photo. Both paths end in sendToH5, which
 * broadcasts the images as JSON under the event name bridge_take_photo through
 * LocalBroadcastManager. onDestroy unbinds the controller and detaches the view, after which
 * takePhoto returns early.
 */
package com.dravanex.taste.mvp.presenter

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.view.LifecycleCameraController
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.Gson
import com.huantansheng.easyphotos.EasyPhotos
import com.huantansheng.easyphotos.callback.SelectCallback
import com.huantansheng.easyphotos.models.album.entity.Photo
import com.dravanex.taste.jsbridge.module.CameraEventModule
import com.dravanex.taste.jsbridge.module.PickImagebean
import com.dravanex.taste.log.LogInterceptor
import com.dravanex.taste.mvp.base.BasePresenter
import com.dravanex.taste.mvp.view.HtmlCameraXView
import com.yolanda.jsbridgelib.util.GlideEngine
import com.dravanex.taste.util.image.H5ImageBean
import com.dravanex.taste.util.image.PhotoConvertHelper
import com.yolanda.jsbridgelib.common.JsLibrary
import java.io.File

/**
 * CameraX拍照界面：预览、拍照、选取本地图片，图片通过事件 bridge_take_photo 交给H5页面
 */
class HtmlCameraXPresenterImpl(view: HtmlCameraXView) : BasePresenter<HtmlCameraXView>(view) {

    companion object {
        const val EVENT_TAKE_PHOTO = "bridge_take_photo"
    }

    /**
     * Null before onResume and after onDestroy; takePhoto checks it before capturing.
     */
    private var mCameraController: LifecycleCameraController? = null
    /**
     * The application context is not cleared in onDestroy, so sendToH5 can still broadcast after
     * the view is detached.
     */
    private var mAppContext: Context? = null

    /**
     * 开启预览
     */
    fun onResume() {
        val cameraView = view ?: return
        mAppContext = cameraView.mContext.applicationContext
        // Each call builds a new controller. The view must also be a LifecycleOwner, or the cast
        // on the next line throws.
        val controller = LifecycleCameraController(cameraView.mContext)
        controller.bindToLifecycle(cameraView as LifecycleOwner)
        cameraView.previewView.controller = controller
        mCameraController = controller
    }

    /**
     * 拍照，照片存入网页目录后压缩并回调给h5
     */
    fun takePhoto() {
        val controller = mCameraController ?: return
        val ctx = mAppContext ?: return
        // Naming each file by the current time in milliseconds gives every capture its own file.
        val photoFile = File(PhotoConvertHelper.cacheImageDir, "camera_${System.currentTimeMillis()}.jpg")
        val outputOptions = ImageCapture.OutputFileOptions.Builder(photoFile).build()
        // The main executor runs the save callbacks on the main thread.
        controller.takePicture(outputOptions, ContextCompat.getMainExecutor(ctx),
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                    LogInterceptor.logAndWirteOther("拍照成功 ${photoFile.absolutePath}")
                    val url = "http://127.0.0.1:${JsLibrary.port}${PhotoConvertHelper.H5_IMAGE_CACHE_DIR}/${photoFile.name}"
                    // The URL names the captured file, while path is whatever compressImage hands
                    // back; both travel in one H5ImageBean.
                    PhotoConvertHelper.compressImage(photoFile.absolutePath) { path ->
                        sendToH5(listOf(H5ImageBean(url = url, path = path)))
                    }
                }

                override fun onError(exception: ImageCaptureException) {
                    // A failed capture only writes a log line, and the page receives no event.
                    LogInterceptor.logAndWirteOther("拍照失败 $exception")
                }
            })
    }

    /**
     * 从相册选取一张图片
     */
    fun doPickLocalPicture() {
        // Without an Activity context, no album opens.
        val activity = view?.mContext as? Activity ?: return
        EasyPhotos.createAlbum(activity, false, false, GlideEngine.getInstance())
            .setCount(1)
            .start(object : SelectCallback() {
                override fun onResult(photos: ArrayList<Photo>, isOriginal: Boolean) {
                    if (photos.isNotEmpty()) {
                        // Conversion runs on a new thread, so sendToH5 is then called off the main
                        // thread. An empty selection sends nothing.
                        Thread { PhotoConvertHelper.doConvert(photos) { sendToH5(it) } }.start()
                    }
                }

                override fun onCancel() {
                }
            })
    }

    private fun sendToH5(imageList: List<H5ImageBean>) {
        val ctx = mAppContext ?: return
        val intent = Intent(CameraEventModule.ACTION_JSBRIDGE_EVENT).apply {
            putExtra(CameraEventModule.EXTRA_JSBRIDGE_EVENT_NAME, EVENT_TAKE_PHOTO)
            putExtra(CameraEventModule.EXTRA_JSBRIDGE_EVENT_DATA, Gson().toJson(PickImagebean(imageList.toMutableList())))
        }
        // sendToH5 returns without sending if onResume never stored a context.
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent)
    }

    /**
     * 释放相机
     */
    fun onDestroy() {
        mCameraController?.unbind()
        mCameraController = null
        detachView()
    }
}
