/*
 * Drives the app's storage, data point, share, ring and third-party SDK bridge methods through
 * AppHarness the way the page's script would, and checks each answer. Each call passes a JSON
 * array holding the argument object, a success callback id and a failure callback id. answer(id)
 * waits for the page script naming that id and returns its arguments as script text. An expected
 * value wrapped in escaped quotes means the page received a JSON string, while a bare object such
 * as {"isExist":0} means it received an object.
 */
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


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Jobs 10, 12 and 13: storage, share, data point, ring and the third-party SDK start, from the page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageRecorder.class)
public class AppModulesTest {
    private final AppHarness app = new AppHarness();

    /**
     * JUnit runs this after each test, whether it passes or fails, so every launch is matched by a
     * close.
     */
    @After
    public void close() {
        app.close();
    }


    @Test
    public void storageKeepsValuesOverARestart() throws Exception {
        app.launch();
        // Stores zh under key lang for user u7 with status s1. The success answer is an empty
        // object sent as a JSON string.
        app.call("setStorage", "[{\"key\":\"lang\",\"value\":\"zh\",\"userId\":\"u7\",\"status\":\"s1\"},\"set\",\"setErr\"]");
        assertEquals("\"{}\"", app.answer("set"));
        // Without a key the read fails: the answer arrives on the failure id get0Err with
        // errorCode 1001, not on get0.
        app.call("getStorage", "[{\"userId\":\"u7\"},\"get0\",\"get0Err\"]");
        assertEquals("\"{\\\"errorCode\\\":1001}\"", app.answer("get0Err"));
        // Closing and launching the same harness starts the app again. The reads that follow must
        // still find the value set before the close.
        app.close();

        app.launch();
        app.call("getStorage", "[{\"key\":\"lang\",\"userId\":\"u7\"},\"get\",\"getErr\"]");
        // Both the value and the status come back for the same key and user.
        assertEquals("\"{\\\"value\\\":\\\"zh\\\",\\\"status\\\":\\\"s1\\\"}\"", app.answer("get"));
        // The same key under another user reads as empty, so stored values are kept apart per
        // user.
        app.call("getStorage", "[{\"key\":\"lang\",\"userId\":\"other\"},\"get2\",\"get2Err\"]");
        assertEquals("\"{}\"", app.answer("get2"));
        // A clear answers an empty object on the success id, and the read after it is empty as
        // well rather than an error.
        app.call("clearStorage", "[{\"key\":\"lang\",\"userId\":\"u7\"},\"clear\",\"clearErr\"]");
        assertEquals("\"{}\"", app.answer("clear"));
        app.call("getStorage", "[{\"key\":\"lang\",\"userId\":\"u7\"},\"get3\",\"get3Err\"]");
        assertEquals("\"{}\"", app.answer("get3"));
    }

    @Test
    public void shareAndDataPointGoToTheirServices() throws Exception {
        app.launch();
        // The SDK start is sent first, and its answer is not awaited.
        app.call("initThirdSDK", "[{},\"init\",\"initErr\"]");
        app.call("setDataPoint", "[{\"key\":\"open_recipe\"},\"dp\",\"dpErr\"]");
        assertEquals("\"{}\"", app.answer("dp"));
        // The data point is checked through the INFO log lines kept under the tag MobclickAgent,
        // whose message must begin with onEvent followed by the key.
        assertTrue(ShadowLog.getLogsForTag("MobclickAgent").stream()
                .anyMatch(l -> l.type == Log.INFO && l.msg.startsWith("onEvent open_recipe ")));

        app.call("onMenuShareThirdMessage", "[{\"type\":\"wechat\",\"title\":\"Soup\",\"link\":\"http://localhost/r/1\","
                + "\"desc\":\"Hot\"},\"msg\",\"msgErr\"]");
        assertEquals("\"{}\"", app.answer("msg"));
        // Intents for other packages are not started but collected in elsewhere, so the newest
        // entry is the share.
        Intent sent = app.elsewhere.get(app.elsewhere.size() - 1);
        assertEquals("com.tencent.mm", sent.getPackage());
        assertEquals("Soup", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Hot\nhttp://localhost/r/1", sent.getStringExtra(Intent.EXTRA_TEXT));

        app.call("onMenuShareThirdPicture", "[{\"type\":\"weibo\",\"imgUrl\":\"http://localhost/a.png\"},\"pic\",\"picErr\"]");
        // A picture share answers a bare object with error_code 0 rather than a string, and its
        // intent goes to the Weibo package.
        assertEquals("{\"error_code\":0}", app.answer("pic"));
        assertEquals("com.sina.weibo", app.elsewhere.get(app.elsewhere.size() - 1).getPackage());
        // An unknown type such as fax answers the failure id with errorCode 1102.
        app.call("onMenuShareThirdPicture", "[{\"type\":\"fax\",\"imgUrl\":\"http://localhost/a.png\"},\"pic2\",\"pic2Err\"]");
        assertEquals("\"{\\\"errorCode\\\":1102}\"", app.answer("pic2Err"));
    }

    @Test
    public void ringPlaysAnAssetSoundAndInitStartsTheSdks() throws Exception {
        // Gives every data source the player is handed a 300 ms length and no preparation delay.
        // This is set before launch.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        app.launch();
        app.call("nativeRing", "[{\"name\":\"ding\"},\"ring\",\"ringErr\"]");
        assertEquals("\"{}\"", app.answer("ring"));
        // Another sound name answers the failure id with errorCode 1102.
        app.call("nativeRing", "[{\"name\":\"bell\"},\"ring2\",\"ring2Err\"]");
        assertEquals("\"{\\\"errorCode\\\":1102}\"", app.answer("ring2Err"));

        app.call("initThirdSDK", "[{},\"init\",\"initErr\"]");
        assertEquals("\"{}\"", app.answer("init"));
        // Once the SDK start has answered, the WeChat API object is set.
        assertNotNull(WxUtils.INSTANCE.getWxApi());
        app.call("getThirdAuth", "[{\"thirdType\":\"weiboExist\"},\"auth\",\"authErr\"]");
        // Nothing is installed in this test, so the Weibo check answers isExist 0.
        assertEquals("{\"isExist\":0}", app.answer("auth"));
    }
}
