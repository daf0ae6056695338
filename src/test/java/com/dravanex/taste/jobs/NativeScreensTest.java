/*
 * Drives the app's own screens from bridge calls and clicks: the camera, its switch back to the
 * page, the barcode scanner and the address settings. Each test launches a fresh harness. Camera
 * and scanner frames are handed in through the static setFrame methods of
 * LifecycleCameraController and QRCodeView, so close resets both before ending the app. Native
 * graphics mode makes the bitmaps drawn, compressed and decoded here hold real pixels. Scripts
 * sent to the page are gathered into page, because sent() empties the recorder each time it is
 * read.
 */
package com.dravanex.taste.jobs;

import com.dravanex.taste.R;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Process;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.camera.view.LifecycleCameraController;

import com.dravanex.taste.harness.AppHarness;
import com.dravanex.taste.harness.PageRecorder;
import com.dravanex.taste.mvp.activity.HtmlCameraXActivity;
import com.dravanex.taste.mvp.activity.ScanBarCodeActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import com.yolanda.jsbridgelib.common.JsLibrary;
import com.yolanda.jsbridgelib.ui.JsBridgeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import cn.bingoogolapple.qrcode.core.QRCodeView;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 15–18: the camera page, its context switch, the barcode page and the H5 address settings. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageRecorder.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NativeScreensTest {
    private AppHarness app;
    /**
     * Every script seen so far in the current test; once sent() has drained them, earlier scripts
     * live only here.
     */
    private final List<String> page = new ArrayList<>();

    @Before
    public void launch() {
        app = new AppHarness().launch();
    }

    @After
    public void close() {
        // Both frames are static, so each is reset here after every test.
        LifecycleCameraController.setFrame(null);
        QRCodeView.setFrame(null);
        app.close();
    }

    /**
     * Adds newly sent scripts to page and looks for text in any script kept so far. A script sent
     * during an earlier wait therefore still matches.
     */
    private boolean pageGot(String text) {
        page.addAll(app.sent());
        for (String s : page) if (s.contains(text)) return true;
        return false;
    }

    private void openCamera() throws Exception {
        // The context food_takePhoto makes navigateTo open HtmlCameraXActivity, and the wait below
        // holds until it is on top.
        app.call("navigateTo", "[{\"url\":\"/food/photo.html\",\"context\":\"food_takePhoto\"},\"nav\",\"navErr\"]");
        app.waitFor(5000, () -> app.top() instanceof HtmlCameraXActivity);
    }

    @Test
    public void cameraPageHandsTheTakenPhotoToThePage() throws Exception {
        openCamera();
        // A single object stands for a one-element argument list. photo becomes the callback id
        // the page gets for the taken photo.
        app.call("eventChannelOn", "{\"eventName\":\"bridge_take_photo\",\"fn\":\"photo\"}");
        // A 64 by 48 red bitmap becomes the camera's next frame.
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.RED);
        LifecycleCameraController.setFrame(frame);
        ((LinearLayout) app.top().findViewById(R.id.bottomActionBar)).getChildAt(1).performClick();
        // The second button of bottomActionBar, clicked just before, takes the photo. The page is
        // then expected to get a photo callback.
        app.waitFor(5000, () -> pageGot("QNBridgeCallback(\"photo\""));
        // Slashes in the answer are escaped for the script, so \/ is turned back into / before the
        // URL is checked.
        String answer = page.stream().filter(s -> s.contains("\"photo\"")).findFirst().get().replace("\\/", "/");
        assertTrue(answer, answer.contains("http://127.0.0.1:" + JsLibrary.INSTANCE.getPort() + "/h5Image/cache/camera_"));
        // Cuts the path from /h5Image/cache/ through the .jpg ending, where +4 covers the four
        // characters of .jpg. It then fetches that path from the app's local server and expects
        // status 200.
        String path = answer.substring(answer.indexOf("/h5Image/cache/"), answer.indexOf(".jpg") + 4);
        assertTrue(app.http("GET", path, null).startsWith("200"));

        // the album button hands the newest picture of the device to the page
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // dish.jpg is written into the shared Pictures folder as the device's newest picture.
        pictures.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(pictures, "dish.jpg"))) {
            frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Cleared so that only scripts sent after the album click can match.
        page.clear();
        ((LinearLayout) app.top().findViewById(R.id.bottomActionBar)).getChildAt(2).performClick();
        // The third button of bottomActionBar, clicked just before, is the album. The expected
        // text keeps the escaped slashes as the script carries them, and starts at /h5Image so it
        // matches whether or not the slash before it is escaped.
        app.waitFor(5000, () -> pageGot("/h5Image\\/cache\\/dish.jpg"));
    }

    @Test
    public void switchContextShowsThePageAgain() throws Exception {
        openCamera();
        // The camera fragment shows at first; switchContext to webView must hide it.
        HtmlCameraXActivity camera = (HtmlCameraXActivity) app.top();
        assertFalse(camera.getMCameraFragment().isHidden());
        // Only a success id is given, and its answer is the bare object {"result":"ok"}.
        app.call("switchContext", "[{\"type\":\"webView\"},\"sw\"]");
        app.waitFor(3000, () -> pageGot("QNBridgeCallback(\"sw\",{\"result\":\"ok\"})"));
        assertTrue(camera.getMCameraFragment().isHidden());
    }

    @Test
    public void barcodeSeenByTheCameraReachesThePage() throws Exception {
        // The camera permission is granted before the scanner opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The listener is registered before navigating, while the first page is still on top and
        // receives the call.
        app.call("eventChannelOn", "{\"eventName\":\"bridge_decode_bar_code\",\"fn\":\"code\"}");
        app.call("navigateTo", "[{\"url\":\"/food/upc_discern.html\"},\"nav\",\"navErr\"]");
        app.waitFor(5000, () -> app.top() instanceof ScanBarCodeActivity);

        // A blank white frame holds no barcode: after 300 ms nothing has been sent under code, and
        // the scanner stays on top.
        Bitmap blank = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        QRCodeView.setFrame(blank);
        app.pump(300);
        assertFalse(pageGot("QNBridgeCallback(\"code\""));
        assertTrue(app.top() instanceof ScanBarCodeActivity);

        // Draws the EAN-13 barcode 6901234567892 at 400 by 200, one pixel per matrix cell, black
        // where the matrix is set.
        BitMatrix matrix = new EAN13Writer().encode("6901234567892", BarcodeFormat.EAN_13, 400, 200);
        Bitmap code = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 400; x++)
            for (int y = 0; y < 200; y++) code.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
        // The frame handed to the scanner is the bitmap read back from the PNG written here.
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "ean13.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            code.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (FileInputStream in = new FileInputStream(image)) {
            QRCodeView.setFrame(BitmapFactory.decodeStream(in));
        }
        // The decoded digits arrive as {"code":...} under the code id, and then a JsBridgeActivity
        // is on top again instead of the scanner.
        app.waitFor(5000, () -> pageGot("QNBridgeCallback(\"code\",{\"code\":\"6901234567892\"})"));
        app.waitFor(3000, () -> app.top() instanceof JsBridgeActivity);
    }

    private void chooseCustomAddress(Class<?> screen) throws Exception {
        String address = "127.0.0.1:" + JsLibrary.INSTANCE.getPort();
        app.start(new Intent(RuntimeEnvironment.getApplication(), screen));
        ((EditText) app.top().findViewById(R.id.custom_et)).setText(address);
        app.top().findViewById(R.id.custom_btn).performClick();
        app.waitFor(20000, () -> app.top() instanceof JsBridgeActivity && app.webView() != null
                && ("http://" + address + "/Home.html").equals(shadowOf(app.webView()).getLastLoadedUrl()));
    }

    @Test
    public void appSettingsAddressIsLoadedOnTheNextStart() throws Exception {
        chooseCustomAddress(com.dravanex.taste.mvp.activity.SettingH5UrlActivity.class);
        // Confirming the address on the app's own settings screen also kills the app's process, as
        // ShadowProcess records.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void librarySettingsAddressIsLoadedOnTheNextStart() throws Exception {
        // For the library's settings screen, only the load of the chosen address is checked.
        chooseCustomAddress(com.yolanda.jsbridgelib.ui.SettingH5UrlActivity.class);
    }
}
