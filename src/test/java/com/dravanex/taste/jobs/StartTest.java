/*
 * Checks the launch up to the bridge page and the app's local HTTP server. It covers the top
 * activity, the WebView's localhost URL on the library's port and the QNBridge interface, then a
 * test endpoint, a file upload and an OPTIONS request.
 */
package com.dravanex.taste.jobs;

import android.graphics.Bitmap;
import android.util.Base64;

import com.dravanex.taste.harness.AppHarness;
import com.dravanex.taste.harness.PageRecorder;
import com.yolanda.jsbridgelib.common.JsLibrary;
import com.yolanda.jsbridgelib.ui.JsBridgeActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLEncoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 and 2: the start up to the page with its bridge, and the local HTTP server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageRecorder.class)
public class StartTest {
    private final AppHarness app = new AppHarness();

    @After
    public void close() {
        app.close();
    }

    @Test
    public void startOpensTheHomePageWithTheBridge() throws Exception {
        app.launch();
        assertTrue(app.top() instanceof JsBridgeActivity);
        assertEquals("http://localhost:" + JsLibrary.INSTANCE.getPort() + "/Home.html",
                shadowOf(app.webView()).getLastLoadedUrl());
        assertNotNull(shadowOf(app.webView()).getJavascriptInterface("QNBridge"));
        // app.http answers with the status code, a space and the body, as "200 this is test
        // message" shows.
        assertTrue(app.http("GET", "/Home.html", null).startsWith("200 "));
    }

    @Test
    public void serverAnswersTestUploadAndOptions() throws Exception {
        app.launch();
        assertEquals("200 this is test message", app.http("GET", "/api/v1/test", null));

        // A 4 by 4 green PNG is sent as base64 without line breaks, URL-encoded because base64
        // uses plus, slash and equals signs.
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF00AA00);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        String content = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        String answer = app.http("POST", "/api/v1/file/upload",
                "fileName=a.png&content=" + URLEncoder.encode(content, "UTF-8"));
        // substring(4) skips the three-digit status and its space, leaving the JSON body.
        JSONObject json = new JSONObject(answer.substring(4));
        assertEquals(20000, json.getInt("code"));
        File saved = new File(json.getJSONObject("data").getString("filePath"));
        assertTrue(saved.getPath().endsWith("dist/h5Image/cache/a.png") && saved.length() > 0);

        // An empty content with no fileName gives code 30001 instead of the 20000 of a good
        // upload.
        assertEquals(30001, new JSONObject(app.http("POST", "/api/v1/file/upload", "content=").substring(4)).getInt("code"));
        assertTrue(app.http("OPTIONS", "/api/v1/file/upload", null).startsWith("200"));
    }
}
