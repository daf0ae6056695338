/*
 * Checks WeChat login, the installed-app checks and one-click phone login as the page reaches them
 * through the bridge. The WeChat flow runs against a local WxOAuthServer. The app's auth request
 * leaves as an intent collected in the harness's elsewhere list. The test then plays WeChat's
 * reply through the SDK's own message channel into WXEntryActivity, which the harness starts like
 * any intent for this package, and the fetched token reaches the page under the success id.
 * Packages are installed through the shadow package manager and phone state is set on the shadow
 * TelephonyManager, both before launch.
 */
package com.dravanex.taste.jobs;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.dravanex.taste.harness.AppHarness;
import com.dravanex.taste.harness.PageRecorder;
import com.dravanex.taste.wxapi.WXEntryActivity;
import com.mob.secverify.OAuthPageActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.security.MessageDigest;

import stubserver.wechat.WxOAuthServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 14: WeChat authorisation, installed-app checks and one-click phone login, from the page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageRecorder.class)
public class LoginTest {
    private final AppHarness app = new AppHarness();
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Created only by the WeChat test; the After method stops it when it was set.
     */
    private WxOAuthServer server;

    @After
    public void close() {
        app.close();
        if (server != null) server.stop();
    }


    /**
     * Registers pkg with Robolectric's package manager so installed-app checks find it. The
     * signature is optional, and when given it is the package's only one.
     */
    private void install(String pkg, Signature signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        if (signature != null) info.signatures = new Signature[]{signature};
        shadowOf(ctx.getPackageManager()).installPackage(info);
    }

    /** The WeChat app's answer to SendAuth.Req, sent back through the WeChat SDK's own channel. */
    private void wechatAnswers(int errCode, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        resp.state = "qinniuplus_wx_login";
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = ctx.getPackageName();
        args.targetClassName = WXEntryActivity.class.getName();
        args.content = "weixin://sendresp";
        args.bundle = bundle;
        MMessageActV2.send(ctx, args);
    }

    /**
     * Hex SHA-256 of the UTF-8 bytes, two lowercase digits per byte, 64 characters in all.
     */
    private static String sha256(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8"))) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    @Test
    public void wechatAuthorisationAnswersTheTokenOrTheFailure() throws Exception {
        // Port 0 lets the stub take any free port. Its URL goes into taste.wx.url before launch so
        // the app talks to it.
        server = new WxOAuthServer(0);
        System.setProperty("taste.wx.url", server.url());
        // Reads the signature held by the WeChat SDK's internal class, so the installed
        // com.tencent.mm carries the one the SDK compares against. QQ is installed without any
        // signature.
        Field sig = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        sig.setAccessible(true);
        install("com.tencent.mm", new Signature((String) sig.get(null)));
        install("com.tencent.mobileqq", null);
        app.launch();
        app.call("initThirdSDK", "[{},\"init\",\"initErr\"]");

        app.call("getThirdAuth", "[{\"thirdType\":\"wechat\"},\"wx\",\"wxErr\"]");
        // The auth request is not run here; it is only looked for among the intents sent to other
        // packages.
        assertTrue(app.elsewhere.stream().anyMatch(i -> "com.tencent.mm".equals(i.getComponent().getPackageName())));
        wechatAnswers(BaseResp.ErrCode.ERR_OK, "CODE42");
        // The success answer is a bare JSON object, so it is parsed as it stands.
        JSONObject token = new JSONObject(app.answer("wx"));
        // The expected token is the SHA-256 of the word access, the app id text and the code,
        // joined by colons, which is what the test expects the stub to issue. It expects a
        // lifetime of 7200.
        assertEquals(sha256("access:YOUR_WX_APP_ID:CODE42"), token.getString("access_token"));
        assertEquals(7200, token.getInt("expires_in"));

        app.call("getThirdAuth", "[{\"thirdType\":\"wechat\"},\"wx2\",\"wx2Err\"]");
        // A denied reply with no code sends the failure id with no arguments, which answer returns
        // as an empty string.
        wechatAnswers(BaseResp.ErrCode.ERR_AUTH_DENIED, null);
        assertEquals("", app.answer("wx2Err"));

        // All three checks are sent before any answer is read. answer keeps scripts it has not
        // matched, so each id is still found later.
        app.call("getThirdAuth", "[{\"thirdType\":\"wechatExist\"},\"e1\",\"e1Err\"]");
        app.call("getThirdAuth", "[{\"thirdType\":\"qqExist\"},\"e2\",\"e2Err\"]");
        app.call("getThirdAuth", "[{\"thirdType\":\"weiboExist\"},\"e3\",\"e3Err\"]");
        assertEquals("{\"isExist\":1}", app.answer("e1"));
        assertEquals("{\"isExist\":1}", app.answer("e2"));
        // WeChat and QQ were installed above, Weibo was not.
        assertEquals("{\"isExist\":0}", app.answer("e3"));
    }

    @Test
    public void oneClickLoginRunsEachBehaviour() throws Exception {
        // The SIM operator, line number and phone-state permissions must be in place before
        // launch.
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimOperator("46000");
        shadowOf(tm).setLine1Number("13812345678");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE,
                android.Manifest.permission.READ_PHONE_NUMBERS);
        app.launch();
        app.call("getOneClickLogin", "[{\"behavior\":\"preRequest\"},\"pre\",\"preErr\"]");
        // preRequest answers support 1 as a JSON string.
        assertEquals("\"{\\\"support\\\":1}\"", app.answer("pre"));

        app.call("getOneClickLogin", "[{\"behavior\":\"navigateTo\"},\"nav\",\"navErr\"]");
        // navigateTo opens OAuthPageActivity. From here on, calls go to that screen's page, since
        // the harness uses the WebView of the top screen.
        app.waitFor(5000, () -> app.top() instanceof OAuthPageActivity && app.webView() != null);
        assertTrue(shadowOf(app.webView()).getLastLoadedUrl().endsWith("/login/OneClickLogin.html"));
        // Moves the clock on and runs the loopers so the new page has finished loading before it
        // is called.
        app.pump(300);

        app.call("getOneClickLogin", "[{\"behavior\":\"encryptedPhone\"},\"phone\",\"phoneErr\"]");
        // The number is masked in the middle: 13812345678 keeps 138 and 5678, giving 138****5678.
        assertEquals("\"{\\\"phone\\\":\\\"138****5678\\\"}\"", app.answer("phone"));
        app.call("getOneClickLogin", "[{\"behavior\":\"token\"},\"token\",\"tokenErr\"]");
        JSONObject token = new JSONObject(app.answer("token"));
        // The token answer is an object expected to name the operator CMCC and to carry a
        // non-empty token.
        assertEquals("CMCC", token.getString("operator"));
        assertTrue(token.getString("token").length() > 0);
        // An empty behaviour answers the failure id with errorCode 1102.
        app.call("getOneClickLogin", "[{\"behavior\":\"\"},\"x\",\"xErr\"]");
        assertEquals("\"{\\\"errorCode\\\":1102}\"", app.answer("xErr"));
    }
}
