package com.dravanex.taste.jobs;

import android.content.Intent;
import android.util.Log;

import com.dravanex.taste.harness.AppHarness;
import com.dravanex.taste.harness.PageRecorder;
import com.dravanex.taste.util.WxUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Jobs 10, 12 and 13: storage, share, data point, ring and the third-party SDK start, from the page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageRecorder.class)
public class AppModulesTest {
    private final AppHarness app = new AppHarness();
    private final List<String> page = new ArrayList<>();

    @After
    public void close() {
        app.close();
    }

    /** What reached the page for the callback id (waits for it). */
    private String answer(String id) {
        String head = "QNBridgeCallback(\"" + id + "\",";
        String[] found = new String[1];
        app.waitFor(5000, () -> {
            page.addAll(app.sent());
            for (String s : page) if (found[0] == null && s.startsWith(head)) found[0] = s.substring(head.length(), s.length() - 1);
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void storageKeepsValuesOverARestart() throws Exception {
        app.launch();
        app.call("setStorage", "[{\"key\":\"lang\",\"value\":\"zh\",\"userId\":\"u7\",\"status\":\"s1\"},\"set\",\"setErr\"]");
        assertEquals("\"{}\"", answer("set"));
        app.call("getStorage", "[{\"userId\":\"u7\"},\"get0\",\"get0Err\"]");
        assertEquals("1001", answer("get0Err"));
        app.close();

        app.launch();
        app.call("getStorage", "[{\"key\":\"lang\",\"userId\":\"u7\"},\"get\",\"getErr\"]");
        assertEquals("\"{\\\"value\\\":\\\"zh\\\",\\\"status\\\":\\\"s1\\\"}\"", answer("get"));
        app.call("getStorage", "[{\"key\":\"lang\",\"userId\":\"other\"},\"get2\",\"get2Err\"]");
        assertEquals("\"{}\"", answer("get2"));
        app.call("clearStorage", "[{\"key\":\"lang\",\"userId\":\"u7\"},\"clear\",\"clearErr\"]");
        assertEquals("\"{}\"", answer("clear"));
        app.call("getStorage", "[{\"key\":\"lang\",\"userId\":\"u7\"},\"get3\",\"get3Err\"]");
        assertEquals("\"{}\"", answer("get3"));
    }

    @Test
    public void shareAndDataPointGoToTheirServices() throws Exception {
        app.launch();
        app.call("initThirdSDK", "[{},\"init\",\"initErr\"]");
        app.call("setDataPoint", "[{\"key\":\"open_recipe\"},\"dp\",\"dpErr\"]");
        assertEquals("\"{}\"", answer("dp"));
        assertTrue(ShadowLog.getLogsForTag("MobclickAgent").stream()
                .anyMatch(l -> l.type == Log.INFO && l.msg.startsWith("onEvent open_recipe ")));

        app.call("onMenuShareThirdMessage", "[{\"type\":\"wechat\",\"title\":\"Soup\",\"link\":\"http://localhost/r/1\","
                + "\"desc\":\"Hot\"},\"msg\",\"msgErr\"]");
        assertEquals("\"{}\"", answer("msg"));
        Intent sent = app.elsewhere.get(app.elsewhere.size() - 1);
        assertEquals("com.tencent.mm", sent.getPackage());
        assertEquals("Soup", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Hot\nhttp://localhost/r/1", sent.getStringExtra(Intent.EXTRA_TEXT));

        app.call("onMenuShareThirdPicture", "[{\"type\":\"weibo\",\"imgUrl\":\"http://localhost/a.png\"},\"pic\",\"picErr\"]");
        assertEquals("{\"error_code\":0}", answer("pic"));
        assertEquals("com.sina.weibo", app.elsewhere.get(app.elsewhere.size() - 1).getPackage());
        app.call("onMenuShareThirdPicture", "[{\"type\":\"fax\",\"imgUrl\":\"http://localhost/a.png\"},\"pic2\",\"pic2Err\"]");
        assertEquals("1102", answer("pic2Err"));
    }

    @Test
    public void ringPlaysAnAssetSoundAndInitStartsTheSdks() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        app.launch();
        app.call("nativeRing", "[{\"name\":\"ding\"},\"ring\",\"ringErr\"]");
        assertEquals("\"{}\"", answer("ring"));
        app.call("nativeRing", "[{\"name\":\"bell\"},\"ring2\",\"ring2Err\"]");
        assertEquals("1102", answer("ring2"));

        app.call("initThirdSDK", "[{},\"init\",\"initErr\"]");
        assertEquals("\"{}\"", answer("init"));
        assertNotNull(WxUtils.INSTANCE.getWxApi());
        app.call("getThirdAuth", "[{\"thirdType\":\"weiboExist\"},\"auth\",\"authErr\"]");
        assertEquals("{\"isExist\":0}", answer("auth"));
    }
}
