/*
 * Opens HtmlActivity through its call intent and sends one bridge call per case, checking how each
 * script the page receives begins. A Qiniu upload stub is started first, and its host is handed
 * over through the qiniu.upload.host system property; close() stops it. The cases run in order and
 * share state: the value stored by setStorage and read by getStorage, the lifecycle callbacks
 * registered before navigateTo, and a saveImageToAlbum call placed before chooseImage. The last
 * navigateTo leaves a second HtmlActivity on top, which the closing checks inspect before going
 * back.
 */
package com.dravanex.taste.jobs;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.view.WindowManager;

import com.dravanex.jsbridge.model.ConfigBean;
import com.dravanex.taste.harness.AppHarness;
import com.dravanex.taste.harness.PageRecorder;
import com.dravanex.taste.mvp.activity.HtmlActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import stubserver.qiniu.QiniuUploadServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 22: HtmlActivity started by its intent, its bridge and modules. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageRecorder.class)
public class OldHostTest {
    private final AppHarness app = new AppHarness();
    private QiniuUploadServer qiniu;

    @After
    public void close() {
        app.close();
        // Only a test that starts the server sets qiniu, hence the null check.
        if (qiniu != null) qiniu.stop();
    }

    /** What the page got for one call, one script a line. */
    private String call(String method, String args) throws Exception {
        // Drains earlier scripts so the result holds only what answers this call.
        app.sent();
        app.call(method, args);
        // Waits up to 60 s for a first script, then pumps 100 ms more so that a follow-up script,
        // such as the onPause callback after navigateTo, is included.
        app.waitFor(60000, () -> !PageRecorder.SENT.isEmpty());
        app.pump(100);
        return String.join("\n", app.sent());
    }

    @Test
    public void bridgeCallsToEachModule() throws Exception {
        File store = Files.createTempDirectory("qiniu").toFile();
        // Port 0 lets the stub pick a free port; uploads land in the temporary store that is
        // counted at the end.
        qiniu = new QiniuUploadServer(0, store).start();
        System.setProperty("qiniu.upload.host", qiniu.getHost());
        app.launch();
        Activity first = app.start(HtmlActivity.Companion.getCallIntent(app.top(), "", "Home.html", new ConfigBean()));
        // The page is expected to be served from a local port with h5Version=1.3.3 appended to its
        // query.
        assertTrue(shadowOf(app.webView()).getLastLoadedUrl().matches("http://localhost:\\d+/Home.html\\?h5Version=1.3.3"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File pic = new File(first.getFilesDir(), "pic.jpg");
        try (FileOutputStream out = new FileOutputStream(pic)) {
            // An 8x8 JPEG gives the image and upload cases a real file to work on.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // JSONObject.quote turns the path into a quoted and escaped JSON string, ready to splice
        // into the arguments.
        String path = JSONObject.quote(pic.getPath());
        // Each row holds the method, its argument object and the text the answer must begin with;
        // "ok" and "err" are the success and failure callback names passed with every call.
        String[][] cases = {
                {"setNavigationTitle", "{\"title\":\"t\"}", "QNBridgeCallback(\"ok\")"},
                {"setStorage", "{\"key\":\"k\",\"value\":\"v\"}", "QNBridgeCallback(\"ok\",\"{}\")"},
                {"getStorage", "{\"key\":\"k\"}", "QNBridgeCallback(\"ok\",\"{\\\"value\\\":\\\"v\\\","},
                {"setStorage", "{\"key\":\"k\"}", "QNBridgeCallback(\"err\",\"{\\\"errorCode\\\":1001}\")"},
                {"nativeScreenBrightHolder", "{}", "QNBridgeCallback(\"ok\")"},
                {"requestAuth", "{\"type\":\"camera\"}", "QNBridgeCallback(\"ok\",{\"status\":1})"},
                {"requestAuth", "{\"type\":\"bogus\"}", "QNBridgeCallback(\"ok\",{\"status\":0})"},
                {"getThirdAuth", "{\"thirdType\":\"wechatExist\"}", "QNBridgeCallback(\"ok\",{\"isExist\":0})"},
                {"getThirdAuth", "{}", "QNBridgeCallback(\"ok\",1102)"},
                {"voiceInteractionBroadcast", "{\"content\":\"hi\"}", "QNBridgeCallback(\"ok\")"},
                {"voiceInteractionBroadcast", "{}", "QNBridgeCallback(\"ok\",1102)"},
                // before chooseImage makes dist/h5Image; status 0 here: Robolectric's media store takes no image
                {"saveImageToAlbum", "{\"filePath\":" + path + "}", "QNBridgeCallback(\"ok\",{\"status\":"},
                {"saveImageToAlbum", "{}", "QNBridgeCallback(\"err\",1102)"},
                {"setVoiceInteractionContentListener", "{\"callback\":\"heard\"}", "QNBridgeCallback(\"ok\")"},
                {"chooseImage", "{\"sourceType\":\"camera\"}", "QNBridgeCallback(\"ok\",{\"imageList\":[{\"url\":\"http://127.0.0.1:"},
                {"chooseImage", "{}", "QNBridgeCallback(\"err\",1102)"},
                {"uploadQiniuSource", "{\"bucket\":\"b\",\"images\":[" + path + "]}", "QNBridgeCallback(\"ok\",{\"urlList\":[\""},
                {"uploadQiniuSource", "{\"bucket\":\"b\"}", "QNBridgeCallback(\"err\",1102)"},
                {"uploadLog", "{\"bucket\":\"logs\"}", "QNBridgeCallback(\"ok\",{\"urlList\":[\""},
                {"uploadLog", "{}", "QNBridgeCallback(\"err\",1102)"},
                {"onMenuShareThirdMessage", "{\"type\":\"wechat\",\"title\":\"t\",\"link\":\"l\"}", "QNBridgeCallback(\"ok\",{\"error_code\":0})"},
                {"onMenuShareThirdPicture", "{\"type\":\"wechat\"}", "QNBridgeCallback(\"err\",1102)"},
                {"registerPageLifeCycleEvent", "{\"onResume\":\"res\",\"onPause\":\"pau\"}", "QNBridgeCallback(\"ok\")"},
                {"navigateTo", "{}", "QNBridgeCallback(\"err\",1102)"},
                {"navigateTo", "{\"path\":\"second.html\",\"params\":{\"x\":1}}", "QNBridgeCallback(\"ok\")\nQNBridgeCallback(\"pau\")"},
        };
        for (String[] c : cases) {
            // startsWith lets a row check only the stable start of an answer, such as the storage
            // read, whose object goes on with further members.
            String got = call(c[0], "[" + c[1] + ",\"ok\",\"err\"]");
            assertTrue(c[0] + " " + c[1] + " -> " + got, got.startsWith(c[2]));
        }
        // nativeScreenBrightHolder is expected to have set the keep-screen-on flag on the first
        // activity's window.
        assertTrue((first.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // The two successful upload cases, uploadQiniuSource and uploadLog, are expected to leave
        // at least two files in the stub's store.
        assertTrue(store.list().length >= 2);
        // chooseImage is expected to have created this folder under the activity's files
        // directory.
        assertTrue(new File(first.getFilesDir(), "dist/h5Image/persist").isDirectory());
        HtmlActivity second = (HtmlActivity) app.top();
        assertNotSame(first, second);
        // The second page's TAG is expected to be the path passed to navigateTo.
        assertEquals("second.html", second.getTAG());
        assertTrue(shadowOf(app.webView()).getLastLoadedUrl().contains("/second.html?x=1&h5Version=1.3.3"));
        // Going back answers with nothing but the onResume callback registered earlier, res.
        assertEquals("QNBridgeCallback(\"res\")", call("navigateBack", "[{},\"ok\",\"err\"]"));
        assertSame(first, app.top());
    }
}
