package com.dravanex.taste.harness;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.dravanex.plus.qnlogutils.QNLoggerUtils;
import com.dravanex.taste.mvp.activity.LauncherActivity;
import com.dravanex.taste.server.LocalServerManager;
import com.yolanda.jsbridgelib.common.JsLibrary;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part for the app under Robolectric: starts LauncherActivity, starts every activity the app asks for,
 * runs the loopers, hands bridge calls to the page's bridge object as the page's script would, and reads back what the
 * app sends to the page.
 */
public class AppHarness {
    static {
        // the app's update API is looked for on 127.0.0.1 (stubserver.update.UpdateApiServer), unless the run names one
        if (System.getProperty("taste.update.url") == null) {
            try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
                System.setProperty("taste.update.url", "http://127.0.0.1:" + s.getLocalPort() + "/");
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final WebView[] loaded = new WebView[1];
    private final List<String> answers = new ArrayList<>();
    /** Intents the app sent to other programs (share targets, WeChat, ...), which are not started here. */
    public final List<Intent> elsewhere = new ArrayList<>();

    /** Launches the app and waits until the page host shows a page. */
    public AppHarness launch() {
        PageRecorder.SENT.clear();
        // Android creates the app's content providers when its process starts
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        try {
            for (android.content.pm.ProviderInfo p : ctx.getPackageManager().getPackageInfo(ctx.getPackageName(),
                    android.content.pm.PackageManager.GET_PROVIDERS).providers) {
                ctx.getContentResolver().acquireContentProviderClient(p.authority).close();
            }
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        stack.add(Robolectric.buildActivity(LauncherActivity.class).setup());
        waitFor(20000, () -> webView() != null && shadowOf(webView()).getLastLoadedUrl() != null);
        return this;
    }

    /** Delivers an intent as Android or another app would. */
    public Activity start(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        if (!stack.isEmpty() && !top().isFinishing()) {
            stack.get(stack.size() - 1).pause().stop();
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) { // Android ends the screens of the cleared task
            for (ActivityController<? extends Activity> old : stack) old.get().finish();
            step();
        }
        stack.add(controller);
        pump(300);
        return controller.get();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** The WebView of the screen on top, or null. */
    public WebView webView() {
        Activity top = top();
        return top == null ? null : find(top.getWindow().getDecorView());
    }

    private static WebView find(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = find(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Hands one call to the bridge object the app put into the page, as the page's script would. */
    public void call(String method, String json) throws Exception {
        WebView view = webView();
        Object bridge = shadowOf(view).getJavascriptInterface("QNBridge");
        if (bridge == null) throw new IllegalStateException("no QNBridge in the page of " + top());
        Method entry = null;
        for (Method m : bridge.getClass().getMethods()) {
            if (m.isAnnotationPresent(JavascriptInterface.class)) entry = m;
        }
        entry.invoke(bridge, BridgeCalls.arguments(method, json));
        pump(200);
    }

    /** The arguments of the answer the bridge gave the page for a callback id, as script text (waits for it). */
    public String answer(String id) {
        String head = "QNBridgeCallback(\"" + id + "\"";
        String[] found = new String[1];
        waitFor(8000, () -> {
            answers.addAll(sent());
            for (String s : answers) if (found[0] == null && s.startsWith(head)) found[0] = s.substring(head.length(), s.length() - 1);
            return found[0] != null;
        });
        answers.removeIf(s -> s.startsWith(head));
        return found[0].startsWith(",") ? found[0].substring(1) : found[0];
    }

    /** What the app sent to the page since the last call of this method. */
    public List<String> sent() {
        List<String> out = new ArrayList<>(PageRecorder.SENT);
        PageRecorder.SENT.clear();
        return out;
    }

    /** Sends one request to the app's local server; answers "status body". */
    public String http(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + JsLibrary.INSTANCE.getPort() + path).openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(5000);
        c.setReadTimeout(10000);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", body.startsWith("{") ? "application/json" : "application/x-www-form-urlencoded");
            try (OutputStream o = c.getOutputStream()) {
                o.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = c.getResponseCode();
        InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        if (in != null) {
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        }
        return code + " " + buf.toString("UTF-8");
    }

    /** Runs the loopers for a while, starting each activity the app asks for and ending each one that finished. */
    public void pump(long ms) {
        long end = System.currentTimeMillis() + ms;
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms)); // the clock moves on, as on a device
        do {
            step();
        } while (System.currentTimeMillis() < end);
    }

    public void waitFor(long ms, java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; top is " + top());
            step();
        }
    }

    private void step() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next != null && (next.getComponent() == null
                || !next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName()))) {
            elsewhere.add(next);
        } else if (next != null) {
            try {
                start(next);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        for (Iterator<ActivityController<? extends Activity>> it = stack.iterator(); it.hasNext(); ) {
            ActivityController<? extends Activity> c = it.next();
            if (c.get().isFinishing()) {
                c.pause().stop().destroy();
                it.remove();
                if (!stack.isEmpty()) stack.get(stack.size() - 1).start().resume();
            }
        }
        WebView view = webView();
        if (view != null && view != loaded[0] && shadowOf(view).getLastLoadedUrl() != null
                && shadowOf(view).getWebViewClient() != null) {
            // the page engine's part: the page has loaded
            loaded[0] = view;
            shadowOf(view).performSuccessfulPageLoadClientCallbacks();
        }
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Ends every screen, the local server and the log writer. */
    public void close() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            try {
                stack.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // a screen that was already ended
            }
        }
        stack.clear();
        LocalServerManager.INSTANCE.stopServer();
        // the app's log writer polls until released; each start of the app makes another one
        QNLoggerUtils.INSTANCE.release();
    }

    public String describeTop() {
        WebView view = webView();
        return "top: " + (top() == null ? "none" : top().getClass().getName())
                + (view == null ? "" : " " + shadowOf(view).getLastLoadedUrl())
                + (dialog() == null ? "" : "; dialog: " + dialog().getClass().getName());
    }

    /** The dialog showing over the screens, or null. */
    public static android.app.Dialog dialog() {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    static JSONObject json(String text) throws Exception {
        return new JSONObject(text == null || text.isEmpty() ? "{}" : text);
    }
}
