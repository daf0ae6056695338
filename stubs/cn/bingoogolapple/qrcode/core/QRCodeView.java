// Stand-in for BGA QRCode's cn.bingoogolapple.qrcode.core.QRCodeView (not served): the camera
// preview with a scan box that decodes the frames the camera gives while spotting.
// The camera is a device: its stand-in is setFrame, which a run or a test uses to put a picture in
// front of the camera; every open camera receives it as its next preview frame.
package cn.bingoogolapple.qrcode.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public abstract class QRCodeView extends RelativeLayout {

    private static final List<QRCodeView> OPEN_CAMERAS = new ArrayList<>();
    private static volatile Bitmap frame;

    protected final Handler mainHandler = new Handler(Looper.getMainLooper());
    protected final ScanBoxView mScanBoxView;
    protected Delegate mDelegate;
    private boolean cameraOpen;
    private boolean spotting;

    public QRCodeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QRCodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mScanBoxView = new ScanBoxView(context);
        addView(mScanBoxView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Puts a picture in front of the camera; null leaves it seeing nothing. */
    public static void setFrame(Bitmap bitmap) {
        frame = bitmap;
        List<QRCodeView> cameras;
        synchronized (OPEN_CAMERAS) {
            cameras = new ArrayList<>(OPEN_CAMERAS);
        }
        for (QRCodeView camera : cameras) {
            camera.mainHandler.post(camera::onPreviewFrame);
        }
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public ScanBoxView getScanBoxView() {
        return mScanBoxView;
    }

    public void changeToScanBarcodeStyle() {
        mScanBoxView.setIsBarcode(true);
    }

    public void startCamera() {
        cameraOpen = true;
        synchronized (OPEN_CAMERAS) {
            if (!OPEN_CAMERAS.contains(this)) {
                OPEN_CAMERAS.add(this);
            }
        }
    }

    public void stopCamera() {
        stopSpot();
        cameraOpen = false;
        synchronized (OPEN_CAMERAS) {
            OPEN_CAMERAS.remove(this);
        }
    }

    public void startSpot() {
        spotting = true;
        if (frame != null) {
            mainHandler.post(this::onPreviewFrame);
        }
    }

    public void startSpotAndShowRect() {
        mScanBoxView.setVisibility(VISIBLE);
        startSpot();
    }

    public void stopSpot() {
        spotting = false;
    }

    public void onDestroy() {
        stopCamera();
        mDelegate = null;
    }

    private void onPreviewFrame() {
        Bitmap current = frame;
        if (!cameraOpen || !spotting || current == null) {
            return;
        }
        String result = processBitmapData(current);
        if (!TextUtils.isEmpty(result) && spotting && mDelegate != null) {
            mDelegate.onScanQRCodeSuccess(result);
        }
    }

    /** Decodes one frame; null when it holds no code. */
    protected abstract String processBitmapData(Bitmap bitmap);

    public interface Delegate {
        void onScanQRCodeSuccess(String result);

        void onCameraAmbientBrightnessChanged(boolean isDark);

        void onScanQRCodeOpenCameraError();
    }
}
