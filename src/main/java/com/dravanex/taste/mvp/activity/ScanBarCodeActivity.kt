/*
 * Opens a camera scanner for one-dimensional barcodes and reports the first code it reads to the
 * web layer. On create it checks or requests the camera permission. If granted, it switches the
 * ZXingView to barcode style and sizes the scan box to the screen width; if refused, it shows a
 * toast and closes. The camera starts in onResume and stops in onPause. On a successful read it
 * stops recognition, sends a local broadcast carrying the event name and a {"code": ...} JSON
 * string, and finishes. Callers build the launch intent with getCallIntent.
 */
package com.dravanex.taste.mvp.activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import cn.bingoogolapple.qrcode.core.BarcodeType
import cn.bingoogolapple.qrcode.core.QRCodeView
import cn.bingoogolapple.qrcode.zxing.ZXingView

import com.google.gson.JsonObject
import com.dravanex.plus.qnlogutils.QNLogConstant
import com.dravanex.plus.qnlogutils.QNLoggerUtils
import com.dravanex.taste.R
import com.dravanex.taste.util.Utils
import com.yolanda.kitchen.util.permission.PermissionTools.rxGranted
import com.yolanda.kitchen.util.permission.PermissionTools.rxPermissions

import io.reactivex.Observable

// Scans a one-dimensional barcode and hands the result to the web page as a jsbridge event
class ScanBarCodeActivity : AppCompatActivity() {

    data class Barcode(
        var code: String = ""
    )

    /**
     * Callbacks from the scanner view. A camera error is only logged, and brightness changes are
     * ignored.
     */
    private val delegate = object : QRCodeView.Delegate {
        override fun onScanQRCodeOpenCameraError() {
            QNLoggerUtils.recordLog(QNLogConstant.TAG_H5, "条形码扫描出错")
        }

        override fun onScanQRCodeSuccess(result: String) {
            // Stops recognition so no further result arrives while the activity is finishing.
            findViewById<ZXingView>(R.id.mScanZv).stopSpot()
            QNLoggerUtils.recordLog(QNLogConstant.TAG_H5, "条形码：$result")
            val jsonObject = JsonObject().apply { addProperty("code", result) }
            val jsonString = jsonObject.toString()
            val intent = Intent("com.dravanex.qntaste.action_jsbridge_event").apply {
                putExtra("com.dravanex.qntaste.extra_jsbridge_event_name", "bridge_decode_bar_code")
                putExtra("com.dravanex.qntaste.extra_jsbridge_event_data", jsonString)
            }
            // LocalBroadcastManager delivers only to receivers in this process.
            LocalBroadcastManager.getInstance(this@ScanBarCodeActivity).sendBroadcast(intent)
            finish()
        }

        override fun onCameraAmbientBrightnessChanged(isDark: Boolean) {
        }
    }

    /**
     * Read once on first access; it is false when the extra is absent.
     */
    private val isFromFood: Boolean by lazy { intent.getBooleanExtra(FROM_FOOD_RECOGNITION, false) }

    private fun initData() {
    }

    /**
     * Scales a box designed on a 375-wide canvas. On a 1080 px screen the width is 1080*276/375 =
     * 794.88, giving 794. The height is 794.88*191/276 = 550.08, giving 550. The corners are
     * 47*794.88/276 = 135.36, giving 135, and 37*550.08/191 = 106.56, giving 106.
     */
    private fun initScanUI() {
        val screenPix = Utils.getScreenPix(this@ScanBarCodeActivity)
        val designWidth = 276f
        val expectHeight = 191f
        val designBoxWidth = screenPix.widthPixels * designWidth / 375
        val designBoxHeight = designBoxWidth * expectHeight / designWidth

        val sbvCornerLength = 47f
        val sbvCornerHeight = 37f
        val scanBoxView = findViewById<ZXingView>(R.id.mScanZv).scanBoxView
        scanBoxView.setIsBarcode(false)
        scanBoxView.rectWidth = designBoxWidth.toInt()
        scanBoxView.rectHeight = designBoxHeight.toInt()
        scanBoxView.cornerWidth = (sbvCornerLength * designBoxWidth / designWidth).toInt()
        scanBoxView.cornerHeight = (sbvCornerHeight * designBoxHeight / expectHeight).toInt()
    }

    /**
     * Scanner setup only happens after the permission is granted. Errors from the permission
     * stream reach the empty handler and are dropped.
     */
    private fun initView() {
        onCameraPermission()
            .subscribe({
                if (it) {
                    val scanView = findViewById<ZXingView>(R.id.mScanZv)
                    scanView.changeToScanBarcodeStyle()
                    scanView.setType(BarcodeType.ONE_DIMENSION, null)
                    scanView.setDelegate(delegate)
                    initScanUI()
                } else {
                    // The toast asks the user to allow camera use in settings; the activity then
                    // closes.
                    Toast.makeText(this@ScanBarCodeActivity, "请打开设置允许软件使用相机功能", Toast.LENGTH_SHORT).show()
                    finish()
                }
            }) {

            }
    }

    /**
     * Emits true at once if the camera is already allowed. Otherwise it emits whatever the
     * permission request reports.
     */
    fun onCameraPermission(): Observable<Boolean> {
        return if (rxGranted(Manifest.permission.CAMERA)) {
            Observable.just(true)
        } else {
            rxPermissions(Manifest.permission.CAMERA).doOnNext { Observable.just(it) }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before initView, because the scanner is looked up by id.
        setContentView(R.layout.activity_scan_bar_code)
        initView()
    }

    /**
     * Releases the scanner view before the activity itself is torn down.
     */
    override fun onDestroy() {
        findViewById<ZXingView>(R.id.mScanZv).onDestroy()
        super.onDestroy()
    }

    override fun onPause() {
        findViewById<ZXingView>(R.id.mScanZv).stopCamera()
        super.onPause()
    }

    /**
     * Restarts the camera and recognition every time the activity becomes visible, pairing with
     * the stop in onPause.
     */
    override fun onResume() {
        super.onResume()
        findViewById<ZXingView>(R.id.mScanZv).startCamera()
        findViewById<ZXingView>(R.id.mScanZv).startSpotAndShowRect()
    }

    companion object {
        private const val FROM_FOOD_RECOGNITION = "from_food_recognition"

        /**
         * isFromFoodRecognition defaults to false and is stored under FROM_FOOD_RECOGNITION for
         * isFromFood to read.
         */
        fun getCallIntent(context: Context, isFromFoodRecognition: Boolean = false): Intent {
            return Intent(context, ScanBarCodeActivity::class.java)
                .putExtra(FROM_FOOD_RECOGNITION, isFromFoodRecognition)
        }
    }

}
