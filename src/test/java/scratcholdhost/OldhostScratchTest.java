package scratcholdhost;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.dravanex.taste.R;
import com.dravanex.taste.harness.AppHarness;
import com.dravanex.taste.harness.PageRecorder;
import com.dravanex.taste.mvp.activity.HtmlActivity;
import com.yolanda.health.qingniuplus.server.controller.H5ZipOperator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubserver.update.UpdateApiServer;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageRecorder.class)
public class OldhostScratchTest {

    static final int PORT;
    static {
        try (java.net.ServerSocket ss = new java.net.ServerSocket(0)) { PORT = ss.getLocalPort(); } catch (Exception e) { throw new RuntimeException(e); }
    }

    static File zip(String home) throws Exception {
        File f = File.createTempFile("h5zip", ".zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            z.putNextEntry(new ZipEntry("Home.html"));
            z.write(home.getBytes(StandardCharsets.UTF_8));
            z.closeEntry();
        }
        return f;
    }

    @Test
    public void dialogUpdateAndBridge() throws Exception {
        UpdateApiServer server = UpdateApiServer.start(PORT, "9.9.9", zip("<html>new</html>"), false, 0, "a\nb");
        System.setProperty("taste.update.url", server.baseUrl());
        AppHarness app = new AppHarness().launch();
        Activity a = org.robolectric.Robolectric.buildActivity(HtmlActivity.class, HtmlActivity.Companion.getCallIntent(app.top(), "", "Home.html", new com.dravanex.jsbridge.model.ConfigBean())).setup().get();
        assertTrue(a instanceof HtmlActivity);
        app.waitFor(15000, () -> ShadowDialog.getLatestDialog() != null);
        Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("checks=" + server.checks + " headers=" + server.lastCheckHeaders);
        d.findViewById(R.id.updateBtn).performClick();
        app.waitFor(15000, () -> "更新成功".equals(((TextView) d.findViewById(R.id.updateTipTv)).getText().toString()));
        assertEquals("9.9.9", H5ZipOperator.INSTANCE.getLocalUpdateH5Version());
        assertEquals("<html>new</html>", new String(Files.readAllBytes(new File(a.getFilesDir(), "dist/Home.html").toPath())));
        app.sent();
        android.webkit.WebView wv = (android.webkit.WebView) a.findViewById(R.id.webView);
        Object bridge = org.robolectric.Shadows.shadowOf(wv).getJavascriptInterface("QNBridge");
        java.lang.reflect.Method call = bridge.getClass().getMethod("call", String.class, String.class, String.class);
        String[][] calls = {
            {"setStorage", "{\"key\":\"k\",\"value\":\"v\"}"}, {"getStorage", "{\"key\":\"k\"}"},
            {"nativeScreenBrightHolder", "{}"}, {"requestAuth", "{\"type\":\"bogus\"}"},
            {"getThirdAuth", "{\"thirdType\":\"wechatExist\"}"}, {"getThirdAuth", "{}"}, {"chooseImage", "{}"},
            {"uploadQiniuSource", "{\"bucket\":\"b\"}"}, {"saveImageToAlbum", "{}"},
            {"registerPageLifeCycleEvent", "{\"onResume\":\"cbR\"}"},
            {"navigateTo", "{\"path\":\"second.html\",\"params\":{\"x\":1}}"}};
        int n = 0;
        for (String[] c : calls) {
            call.invoke(bridge, "", c[0], "[" + c[1] + ", \"ok" + n + "\", \"err" + n + "\"]");
            n++;
            for (int k = 0; k < 20; k++) { org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(10); }
        }
        System.out.println("KEEP " + ((a.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0));
        System.out.println("NEXT " + org.robolectric.Shadows.shadowOf(a).getNextStartedActivity());
        for (String s2 : app.sent()) System.out.println("SENT " + s2);
        server.stop();
    }

    @Test
    public void silentSameAndError() throws Exception {
        UpdateApiServer server = UpdateApiServer.start(PORT, "9.9.8", zip("<html>silent</html>"), true, 0, "t");
        System.setProperty("taste.update.url", server.baseUrl());
        AppHarness app = new AppHarness().launch();
        Activity a = app.top();
        com.dravanex.taste.util.VersionHelper.INSTANCE.checkH5NewVersion(a);
        app.waitFor(15000, () -> "9.9.8".equals(com.dravanex.taste.db.SystemConfigRepositoryImpl.INSTANCE.getStringValue("prepare_update_h5_version", "", "")));
        assertNull(ShadowDialog.getLatestDialog());
        H5ZipOperator.INSTANCE.initServerDir(a);
        assertEquals("9.9.8", H5ZipOperator.INSTANCE.getLocalUpdateH5Version());
        assertEquals("<html>silent</html>", new String(Files.readAllBytes(new File(a.getFilesDir(), "dist/Home.html").toPath())));
        com.dravanex.taste.util.VersionHelper.INSTANCE.checkH5NewVersion(a);
        app.waitFor(15000, () -> server.checks.get() == 2);
        app.pump(500);
        assertEquals(1, server.downloads.get());
        server.stop();
        UpdateApiServer bad = UpdateApiServer.start(PORT, "9.9.9", zip("x"), true, 500, "t");
        // the update client is built once; point a fresh store at the new server
        System.setProperty("taste.update.url", bad.baseUrl());
        final Object[] err = new Object[1];
        new com.dravanex.taste.update.impl.SystemApiStore().fetchNewVersion().subscribe(v -> err[0] = v, e -> err[0] = e);
        app.waitFor(15000, () -> err[0] != null);
        System.out.println("ERR " + err[0] + " code=" + ((com.dravanex.taste.net.errors.ApiException) err[0]).getCode());
        bad.stop();
    }
}
