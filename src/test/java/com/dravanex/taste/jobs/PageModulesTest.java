/*
 * Exercises the page host's built-in bridge modules from the app's launch. Each call sends a JSON
 * array of arguments plus a success and a failure callback name, and the answers are read back by
 * callback name. The navigation, event and lifecycle tests depend on the page stack kept by
 * AppManger, so the order of calls decides which page is on top. Device tests check the platform
 * side through Robolectric shadows. The network, photo and log tests reach the app's local HTTP
 * server on the port JsLibrary reports, and the Qiniu tests redirect uploads through the
 * qiniu.upload.host property.
 */
package com.dravanex.taste.jobs;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Vibrator;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.taste.harness.AppHarness;
import com.dravanex.taste.harness.PageRecorder;
import com.sun.net.httpserver.HttpServer;
import com.yolanda.jsbridgelib.common.PreloadHelper;
import com.yolanda.jsbridgelib.module.EventModule;
import com.yolanda.jsbridgelib.ui.JsBridgeActivity;
import com.yolanda.jsbridgelib.util.AppManger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import stubserver.qiniu.QiniuUploadServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 3-9: the page host's built-in bridge modules, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageRecorder.class)
public class PageModulesTest {
    private final AppHarness app = new AppHarness();

    @After
    public void close() {
        app.close();
    }


    /** The JSON object a success callback carries. */
    private JSONObject json(String id) throws Exception {
        // app.answer gives the callback's argument text, here a JSON string literal that holds an
        // object. Wrapping it as {"a":...} lets JSONObject unquote it, and the inner string is
        // then parsed. For example, the literal "{\"errorCode\":1001}" becomes an object whose
        // errorCode is 1001.
        return new JSONObject(new JSONObject("{\"a\":" + app.answer(id) + "}").getString("a"));
    }

    private static int port() {
        // Port of the app's local server, which serves both the pages and the chosen images.
        return com.yolanda.jsbridgelib.common.JsLibrary.INSTANCE.getPort();
    }

    private String url() {
        // URL last loaded into the web view of the page now on top.
        return shadowOf(app.webView()).getLastLoadedUrl();
    }

    @Test
    public void navigationOpensGoesBackRelaunchesAndExits() throws Exception {
        app.launch();
        // Opens a page marked m2 with a bar config; its alpha of 0.5 is checked on the new
        // activity.
        app.call("navigateTo", "[{\"url\":\"Home.html?p=2\",\"mark\":\"m2\",\"direction\":\"right\",\"barConfig\":"
                + "{\"immersion\":1,\"alpha\":0.5,\"navColor\":\"#ff0000\"}},\"n\",\"nErr\"]");
        app.pump(300);
        assertEquals("http://localhost:" + port() + "/Home.html?p=2", url());
        assertEquals(0.5f, ((JsBridgeActivity) app.top()).getNavigateBean().getAlpha(), 0.001);
        app.call("navigateTo", "[{\"url\":\"Home.html?p=3\"},\"n2\",\"n2Err\"]");
        app.call("navigateTo", "[{\"url\":\"Home.html?p=4\"},\"n3\",\"n3Err\"]");
        app.pump(300);
        // The launch page plus three navigateTo pages make a stack of four.
        assertEquals(4, AppManger.INSTANCE.getSize());
        // Going back by mark returns to the page marked m2, Home.html?p=2, closing the two pages
        // above it.
        app.call("navigateBack", "[{\"mark\":\"m2\"},\"b\",\"bErr\"]");
        app.pump(300);
        assertEquals("http://localhost:" + port() + "/Home.html?p=2", url());
        // One more step back reaches the launch page, whose URL carries no query.
        app.call("navigateBack", "[{\"delta\":1},\"b2\",\"b2Err\"]");
        app.pump(300);
        assertEquals("http://localhost:" + port() + "/Home.html", url());

        app.call("showPreloadingPage", "[{\"mark\":\"loading\"},\"s\",\"sErr\"]");
        // Preloading pages are kept by mark in PreloadHelper, and show and hide flip their showing
        // flag; no pump runs between the call and the check.
        assertTrue(PreloadHelper.INSTANCE.getPreload().get("loading").getShowing());
        app.call("hidePreloadingPage", "[{\"mark\":\"loading\"},\"h\",\"hErr\"]");
        assertFalse(PreloadHelper.INSTANCE.getPreload().get("loading").getShowing());

        app.call("navigateTo", "[{\"url\":\"Home.html?p=5\"},\"n4\",\"n4Err\"]");
        // Here barConfig is a JSON string rather than an object, and its alpha of 0.3 must still
        // reach the relaunched page.
        app.call("reLaunch", "[{\"url\":\"Home.html?r=1\",\"barConfig\":\"{\\\"immersion\\\":1,\\\"alpha\\\":0.3}\"},\"r\",\"rErr\"]");
        assertEquals("\"{}\"", app.answer("r"));
        app.pump(300);
        // After reLaunch only the relaunched page remains, discarding both the launch page and
        // p=5.
        assertEquals(1, AppManger.INSTANCE.getSize());
        assertEquals("http://localhost:" + port() + "/Home.html?r=1", url());
        assertEquals(0.3f, ((JsBridgeActivity) app.top()).getNavigateBean().getAlpha(), 0.001);
        // A mark without a url is expected to fail with 1001.
        app.call("navigateTo", "[{\"mark\":\"x\"},\"n5\",\"n5Err\"]");
        assertEquals(1001, json("n5Err").getInt("errorCode"));
        app.call("exitApp", "[{},\"e\",\"eErr\"]");
        // exitApp empties the page stack.
        assertEquals(0, AppManger.INSTANCE.getSize());
    }

    @Test
    public void eventsReachEveryPageAndTheNativeBroadcast() throws Exception {
        app.launch();
        // The listener is registered on the launch page, while the emit below comes from a second
        // page, so events have to cross pages.
        app.call("eventChannelOn", "[{\"eventName\":\"ev\",\"fn\":\"fn\"},\"on\",\"onErr\"]");
        assertEquals("\"{}\"", app.answer("on"));
        app.call("navigateTo", "[{\"url\":\"Home.html?p=2\"},\"n\",\"nErr\"]");
        app.pump(300);
        app.call("eventChannelEmit", "[{\"eventName\":\"ev\",\"data\":\"from2\"},\"em\",\"emErr\"]");
        // Emitted data reaches fn as a quoted JSON string.
        assertEquals("\"from2\"", app.answer("fn"));
        assertEquals("\"{}\"", app.answer("em"));
        Intent intent = new Intent(EventModule.ACTION_JSBRIDGE_EVENT)
                .putExtra(EventModule.EXTRA_JSBRIDGE_EVENT_NAME, "ev")
                .putExtra(EventModule.EXTRA_JSBRIDGE_EVENT_DATA, "{\"code\":\"123\"}");
        // A native local broadcast with the EventModule action also reaches the page listener; its
        // data is passed on as raw JSON, without the quotes that emitted data gets.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(intent);
        app.pump(200);
        assertEquals("{\"code\":\"123\"}", app.answer("fn"));
        app.call("eventChannelEmit", "[{\"eventName\":\"ev\"},\"em2\",\"em2Err\"]");
        // Emitting without data is expected to fail with 1001.
        assertEquals(1001, json("em2Err").getInt("errorCode"));
        app.call("navigateBack", "[{},\"b\",\"bErr\"]");
        app.pump(300);
        // The listener is removed after returning to the launch page that registered it.
        app.call("eventChannelOff", "[{\"eventName\":\"ev\"},\"off\",\"offErr\"]");
        assertEquals("\"{}\"", app.answer("off"));
        app.call("eventChannelEmit", "[{\"eventName\":\"ev\",\"data\":\"x\"},\"em3\",\"em3Err\"]");
        app.pump(200);
        // Once eventChannelOff has run, no script may invoke fn.
        assertFalse(app.sent().stream().anyMatch(s -> s.startsWith("QNBridgeCallback(\"fn\"")));
    }

    @Test
    public void lifecycleHandsResumeParamsToThePageShownAgain() throws Exception {
        app.launch();
        app.call("registerPageLifecycleEvent", "[{\"onResume\":\"res\",\"onPause\":\"pau\"},\"lc\",\"lcErr\"]");
        assertEquals("\"{}\"", app.answer("lc"));
        app.call("navigateTo", "[{\"url\":\"Home.html?p=2\"},\"n\",\"nErr\"]");
        // Opening another page fires the first page's onPause callback, pau, with no argument.
        assertEquals("", app.answer("pau"));
        app.call("navigateBack", "[{\"delta\":1,\"params\":\"back1\"},\"b\",\"bErr\"]");
        app.pump(300);
        // params given to navigateBack reach the page shown again through its onResume callback,
        // as a quoted string.
        assertEquals("\"back1\"", app.answer("res"));
        app.call("navigateTo", "[{\"url\":\"Home.html?p=3\"},\"n2\",\"n2Err\"]");
        app.call("navigateBack", "[{},\"b2\",\"b2Err\"]");
        app.pump(300);
        // Going back without params calls res with no argument.
        assertEquals("", app.answer("res"));
    }

    @Test
    public void systemCallsReachTheDevice() throws Exception {
        app.launch();
        app.call("setClipboardData", "[{\"data\":\"clip1\"},\"sc\",\"scErr\"]");
        assertEquals("\"{}\"", app.answer("sc"));
        ClipboardManager clip = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip is checked on the system ClipboardManager, not only through the bridge.
        assertEquals("clip1", clip.getPrimaryClip().getItemAt(0).getText().toString());
        app.call("getClipboardData", "[{},\"gc\",\"gcErr\"]");
        assertEquals("clip1", json("gc").getString("data"));
        app.call("setClipboardData", "[{},\"sc2\",\"sc2Err\"]");
        // setClipboardData without data is expected to fail with 1001.
        assertEquals(1001, json("sc2Err").getInt("errorCode"));

        app.call("getAppAuthorizeSetting", "[{\"authorize\":\"camera\"},\"g\",\"gErr\"]");
        // Before any grant, camera is reported as nonDetermined.
        assertEquals("nonDetermined", json("g").getString("status"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        app.call("authorize", "[{\"authorize\":\"camera\"},\"au\",\"auErr\"]");
        assertEquals("authorized", json("au").getString("status"));
        app.call("getAppAuthorizeSetting", "[{\"authorize\":\"camera\"},\"g2\",\"g2Err\"]");
        assertEquals("authorized", json("g2").getString("status"));
        // the system interrupts the permission dialog: it answers with no results
        app.call("authorize", "[{\"authorize\":\"microphone\"},\"au2\",\"au2Err\"]");
        // Replies to the last request's code with empty permission and result arrays; the bridge
        // must treat that as denied.
        app.top().onRequestPermissionsResult(shadowOf(app.top()).getLastRequestedPermission().requestCode, new String[0], new int[0]);
        assertEquals("denied", json("au2").getString("status"));
        app.call("getAppAuthorizeSetting", "[{\"authorize\":\"zzz\"},\"g3\",\"g3Err\"]");
        // An unknown authorize type is expected to fail with 1001.
        assertEquals(1001, json("g3Err").getInt("errorCode"));

        app.call("makePhoneCall", "[{\"phoneNumber\":13800000000},\"ph\",\"phErr\"]");
        // The newest intent in app.elsewhere is expected to be the dial request.
        Intent dial = app.elsewhere.get(app.elsewhere.size() - 1);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The number, passed as a JSON number, becomes a tel: URI.
        assertEquals("tel:13800000000", dial.getDataString());
        assertEquals("\"{}\"", app.answer("ph"));
        app.call("setKeepScreenOn", "[{\"keepScreenOn\":1},\"k\",\"kErr\"]");
        assertEquals("\"{}\"", app.answer("k"));
        assertTrue((app.top().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        app.call("vibrate", "[{\"type\":\"heavy\"},\"v\",\"vErr\"]");
        assertEquals("\"{}\"", app.answer("v"));
        // heavy is expected to vibrate for 80 ms, while an unknown type fails with 1001.
        assertEquals(80L, shadowOf((Vibrator) app.top().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        app.call("vibrate", "[{\"type\":\"x\"},\"v2\",\"v2Err\"]");
        assertEquals(1001, json("v2Err").getInt("errorCode"));
        app.call("setPageBackOperate", "[{\"support\":0},\"pb\",\"pbErr\"]");
        assertEquals("\"{}\"", app.answer("pb"));
    }

    @Test
    public void networkRequestsAndQiniuUpload() throws Exception {
        // Port 0 picks a free port; uploads land in a qiniu-test folder under the system temporary
        // directory.
        QiniuUploadServer qiniu = new QiniuUploadServer(0, new File(System.getProperty("java.io.tmpdir"), "qiniu-test")).start();
        System.setProperty("qiniu.upload.host", qiniu.getHost());
        try {
            app.launch();
            // A GET with a custom header to the local test endpoint answers with a quoted message
            // string.
            app.call("sendHttpReq", "[{\"url\":\"http://127.0.0.1:" + port() + "/api/v1/test\",\"method\":\"GET\",\"data\":{},"
                    + "\"headers\":{\"X-A\":\"b\"}},\"h\",\"hErr\"]");
            assertEquals("\"this is test message\"", app.answer("h"));
            app.call("sendHttpReq", "[{\"url\":\"http://127.0.0.1:" + port() + "/api/v1/file/upload\",\"method\":\"POST\","
                    + "\"data\":{\"content\":\"\"},\"headers\":{}},\"h2\",\"h2Err\"]");
            // A POST upload with empty content is expected to answer code 30001 through the
            // success callback, not the failure one.
            assertEquals(30001, json("h2").getInt("code"));
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
            // The file name holds an ampersand, which must stay part of the name rather than split
            // the request data, as the filePath suffix shows.
            app.call("sendHttpReq", "[{\"url\":\"http://127.0.0.1:" + port() + "/api/v1/file/upload\",\"method\":\"GET\","
                    + "\"data\":{\"fileName\":\"salt&pepper.png\",\"content\":\"" + Base64.getEncoder().encodeToString(png.toByteArray())
                    + "\"},\"headers\":{}},\"h5\",\"h5Err\"]");
            assertTrue(json("h5").getJSONObject("data").getString("filePath").endsWith("/salt&pepper.png"));
            // Nothing is expected to listen on loopback port 1, so the request fails with 1201.
            app.call("sendHttpReq", "[{\"url\":\"http://127.0.0.1:1/x\",\"method\":\"GET\",\"data\":{},\"headers\":{}},\"h3\",\"h3Err\"]");
            assertEquals(1201, json("h3Err").getInt("errorCode"));
            // Without method, data and headers, the request is rejected with 1001.
            app.call("sendHttpReq", "[{\"url\":\"http://127.0.0.1:1/x\"},\"h4\",\"h4Err\"]");
            assertEquals(1001, json("h4Err").getInt("errorCode"));

            // The file sits under filesDir/JsLibrary, and its absolute path is what the upload is
            // expected to answer with.
            File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "JsLibrary/up.txt");
            f.getParentFile().mkdirs();
            try (FileOutputStream o = new FileOutputStream(f)) {
                o.write("hello".getBytes(StandardCharsets.UTF_8));
            }
            // The token is built as ak:sig:policy, where the policy is URL-safe Base64 JSON naming
            // scope b and the first two parts are fixed strings.
            String policy = Base64.getUrlEncoder().encodeToString("{\"scope\":\"b\",\"deadline\":4102444800}".getBytes(StandardCharsets.UTF_8));
            app.call("uploadQiniuSource", "[{\"scope\":\"b\",\"zone\":\"z0\",\"token\":\"ak:sig:" + policy
                    + "\",\"sourceList\":[\"" + f.getAbsolutePath() + "\"]},\"u\",\"uErr\"]");
            assertEquals(f.getAbsolutePath(), json("u").getJSONArray("urlList").getString(0));
            app.call("uploadQiniuSource", "[{\"scope\":\"b\",\"zone\":\"z0\",\"token\":\"ak:sig:" + policy
                    + "\",\"sourceList\":[\"gone1.txt\",\"gone2.txt\"]},\"u3\",\"u3Err\"]");
            // Both sources are missing; after 1000 ms exactly one u3 answer is expected, not one
            // per file.
            app.pump(1000);
            assertEquals(1, app.sent().stream().filter(s -> s.startsWith("QNBridgeCallback(\"u3\"")).count());
            // A call without token and sourceList fails with 1001.
            app.call("uploadQiniuSource", "[{\"scope\":\"b\"},\"u2\",\"u2Err\"]");
            assertEquals(1001, json("u2Err").getInt("errorCode"));

            // an upload policy whose returnBody leaves out the key
            HttpServer keyless = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            // Reads the whole request body before replying, so the client's upload completes
            // before it gets the JSON reply.
            keyless.createContext("/", ex -> {
                ex.getRequestBody().readAllBytes();
                byte[] body = "{\"hash\":\"h1\"}".getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json");
                ex.getResponseHeaders().set("X-Reqid", "r1");
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            });
            keyless.start();
            // Points uploads at this server instead of the stub.
            System.setProperty("qiniu.upload.host", "127.0.0.1:" + keyless.getAddress().getPort());
            app.call("uploadQiniuSource", "[{\"scope\":\"b\",\"zone\":\"z0\",\"token\":\"ak:sig:" + policy
                    + "\",\"sourceList\":[\"" + f.getAbsolutePath() + "\"]},\"u4\",\"u4Err\"]");
            // With no key in the reply, the returned URL is an empty string.
            assertEquals("", json("u4").getJSONArray("urlList").getString(0));
            keyless.stop(0);
        } finally {
            // The property is JVM-wide, so it is cleared even when a check fails.
            System.clearProperty("qiniu.upload.host");
            qiniu.stop();
        }
    }

    @Test
    public void photosAreChosenServedAndSaved() throws Exception {
        // The picture goes into the public Pictures folder before launch, where the album choice
        // is expected to find it.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        try (FileOutputStream o = new FileOutputStream(new File(dir, "dish.jpg"))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        app.launch();
        app.call("chooseImage", "[{\"sourceType\":\"album\",\"count\":1,\"sizeType\":\"original\"},\"c\",\"cErr\"]");
        JSONObject image = json("c").getJSONArray("imageList").getJSONObject(0);
        // The returned url is the local server's address plus the path, and requesting that path
        // must answer 200.
        assertEquals("http://127.0.0.1:" + port() + image.getString("path"), image.getString("url"));
        assertTrue(app.http("GET", image.getString("path"), null).startsWith("200 "));
        // A compressed choice with compression 0.5 must also yield an image the server can serve.
        app.call("chooseImage", "[{\"sourceType\":\"album\",\"sizeType\":\"compressed\",\"compression\":0.5},\"c2\",\"c2Err\"]");
        JSONObject small = json("c2").getJSONArray("imageList").getJSONObject(0);
        assertTrue(app.http("GET", small.getString("path"), null).startsWith("200 "));
        app.call("chooseImage", "[{},\"c3\",\"c3Err\"]");
        // chooseImage without sourceType is expected to fail with 1001.
        assertEquals(1001, json("c3Err").getInt("errorCode"));

        app.call("saveImageToPhotosAlbum", "[{\"filePath\":\"" + new File(dir, "dish.jpg") + "\"},\"s\",\"sErr\"]");
        // Saving the existing picture is expected to report status 1.
        assertEquals(1, json("s").getInt("status"));
        app.call("saveImageToPhotosAlbum", "[{},\"s2\",\"s2Err\"]");
        assertEquals(1001, json("s2Err").getInt("errorCode"));
    }

    @Test
    public void logsAreRecordedAndZippedForThePage() throws Exception {
        app.launch();
        app.call("logRecord", "[{\"type\":\"info\",\"message\":\"weighed 120 g\"},\"l\",\"lErr\"]");
        assertEquals("\"{}\"", app.answer("l"));
        app.call("logRecord", "[{\"type\":\"info\"},\"l2\",\"l2Err\"]");
        assertEquals(1001, json("l2Err").getInt("errorCode"));
        // Pumps for 1000 ms between recording and getLogPath, which packs the logs into a zip.
        app.pump(1000);
        app.call("getLogPath", "[{},\"p\",\"pErr\"]");
        JSONObject zip = json("p");
        assertTrue(new File(zip.getString("path")).length() > 0);
        String url = zip.getString("url");
        // Only the last path segment of the url is requested from the local server.
        assertTrue(app.http("GET", url.substring(url.lastIndexOf('/')), null).startsWith("200 "));
        StringBuilder text = new StringBuilder();
        // Every zip entry is read and joined, so the message may sit in any of them.
        try (java.util.zip.ZipFile z = new java.util.zip.ZipFile(zip.getString("path"))) {
            for (java.util.zip.ZipEntry e : java.util.Collections.list(z.entries())) {
                text.append(new String(z.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        assertTrue(text.toString(), text.toString().contains("weighed 120 g"));
    }
}
