/*
 * Launches the app in Robolectric and plays a line-based script against it, printing each step.
 * Unset system properties are first pointed at local servers, MediaPlayer gets fixed media info,
 * and a ScaleSimulator is switched on. Each line is dispatched on its first word to AppHarness,
 * the scale, the permission shadow, the update server, the camera frame or a view click. After
 * every line, failed ones included, app.pump(100) runs, then the page's received messages and the
 * top screen are printed.
 */
package com.dravanex.taste;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;

import androidx.camera.view.LifecycleCameraController;

import cn.bingoogolapple.qrcode.core.QRCodeView;

import com.dravanex.scale.sim.ScaleSimulator;
import com.dravanex.taste.harness.AppHarness;
import com.dravanex.taste.harness.PageRecorder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.Iterator;

/**
 * The README's start command: starts the app and plays the page's script from the file named by -Dscript (or standard
 * input). Not one of the tests: its name keeps it out of Surefire's default run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageRecorder.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {

    @Test
    public void run() throws Exception {
        String script = System.getProperty("script", "");
        // WeChat's OAuth server can't be had: the app is pointed at the local stand-in unless told otherwise
        if (System.getProperty("taste.wx.url") == null) {
            // Port 0 goes in and the server's own URL comes out, so the app sees whatever port the
            // server took.
            System.setProperty("taste.wx.url", new stubserver.wechat.WxOAuthServer(0).url());
        }
        // so is Qiniu's upload service
        if (System.getProperty("qiniu.upload.host") == null) {
            System.setProperty("qiniu.upload.host", new stubserver.qiniu.QiniuUploadServer(0,
                    java.nio.file.Files.createTempDirectory("qiniu").toFile()).start().getHost());
        }
        // and the app's update API: it offers no newer version until an `update` line says what it offers
        stubserver.update.UpdateApiServer update = null;
        if (System.getProperty("taste.update.url") == null) {
            update = stubserver.update.UpdateApiServer.start(0, "", "");
            System.setProperty("taste.update.url", update.baseUrl());
        }
        // the device plays any sound file it is given (Robolectric's MediaPlayer needs to be told its length)
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(s -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(300, 0));
        AppHarness app = new AppHarness().launch();
        ScaleSimulator scale = new ScaleSimulator(RuntimeEnvironment.getApplication());
        // Bluetooth is on before the first line, so the app can scan from the start.
        scale.setBluetooth(true);
        System.out.println("started; " + app.describeTop());
        print(app);
        try (BufferedReader in = script.isEmpty() ? new BufferedReader(new InputStreamReader(System.in))
                : new BufferedReader(new FileReader(script))) {
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                System.out.println("> " + line);
                // At most three parts, so JSON after the second word keeps its spaces: "call save
                // {"a": 1}" passes save and {"a": 1}. With no third part the argument is {}.
                String[] p = line.split("\\s+", 3);
                try {
                    switch (p[0]) {
                        case "call":
                            app.call(p[1], p.length > 2 ? p[2] : "{}");
                            break;
                        case "http":
                            // Split again into at most four parts; the third word and everything
                            // after it stay one argument, or null when absent.
                            String[] h = line.split("\\s+", 4);
                            System.out.println(app.http(h[1], h[2], h.length > 3 ? h[3] : null));
                            break;
                        case "start":
                            app.start(intent(p[1], p.length > 2 ? p[2] : "{}"));
                            break;
                        case "scale":
                            // substring(6) drops "scale ", so "scale weigh 80 unsteady" passes
                            // "weigh 80 unsteady".
                            System.out.println(scale.command(line.substring(6)));
                            break;
                        case "grant": // the user allows the permissions the app asks for
                            org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(line.substring(6).trim().split("\\s+"));
                            break;
                        case "update": // <version> <bundle zip or folder> [silent] [error=<code>]
                            // "update " is seven characters; u[0] is the version, u[1] the bundle
                            // path, and all words go to the server.
                            String[] u = line.substring(7).trim().split("\\s+");
                            if (new java.io.File(u[1]).isDirectory()) { // served zipped
                                String zip = java.io.File.createTempFile("bundle", ".zip").getPath();
                                com.dravanex.plus.qnlogutils.QNLogZipUtils.INSTANCE.zip(u[1], zip);
                                u[1] = zip;
                            }
                            if (update != null) update.stop();
                            // Restarted on the port taken from taste.update.url, so the URL the
                            // app already holds keeps working.
                            update = stubserver.update.UpdateApiServer.start(
                                    java.net.URI.create(System.getProperty("taste.update.url")).getPort(), u);
                            break;
                        case "frame":
                            // the camera's next frame, for the camera page and the scan page
                            Bitmap frame = p.length > 1 ? BitmapFactory.decodeStream(new FileInputStream(p[1])) : null;
                            // Both receive the same frame, or null when no path is given.
                            LifecycleCameraController.setFrame(frame);
                            QRCodeView.setFrame(frame);
                            break;
                        case "click": // a dialog shown over the screen takes the tap first
                            int id = app.top().getResources().getIdentifier(p[1], "id", app.top().getPackageName());
                            android.app.Dialog dialog = AppHarness.dialog();
                            // The dialog is searched first; the top activity is used when there is
                            // no dialog or it lacks the view.
                            View view = dialog != null && dialog.findViewById(id) != null ? dialog.findViewById(id)
                                    : app.top().findViewById(id);
                            if (view == null) throw new IllegalStateException("no view " + p[1] + " on the screen");
                            // A third word picks a child by index, so the found view must be a
                            // ViewGroup: "click list 2" taps the third child.
                            if (p.length > 2) view = ((ViewGroup) view).getChildAt(Integer.parseInt(p[2]));
                            view.performClick();
                            break;
                        case "wait":
                            app.pump(Long.parseLong(p[1]));
                            break;
                        default:
                            System.out.println("unknown line");
                    }
                } catch (Exception e) {
                    // A failing line is printed and the script goes on.
                    System.out.println("error: " + e);
                }
                // Runs for every line, including unknown and failed ones, so posted work can run
                // before the state is printed.
                app.pump(100);
                print(app);
                System.out.println(app.describeTop());
            }
        } finally {
            // Also runs when the script cannot be read; it stops whichever update server was
            // started last.
            app.close();
            if (update != null) update.stop();
        }
    }

    private static void print(AppHarness app) {
        for (String s : app.sent()) System.out.println("page <- " + s);
    }

    private static Intent intent(String cls, String extras) throws Exception {
        Intent intent = new Intent().setComponent(new ComponentName(RuntimeEnvironment.getApplication(), cls));
        JSONObject json = new JSONObject(extras);
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String key = it.next();
            Object v = json.get(key);
            // Integers become int extras, booleans boolean extras and arrays byte arrays; anything
            // else, including longs, decimals and nested objects, is stored as its string form.
            if (v instanceof Integer) intent.putExtra(key, (Integer) v);
            else if (v instanceof Boolean) intent.putExtra(key, (Boolean) v);
            else if (v instanceof org.json.JSONArray) {
                byte[] bytes = new byte[((org.json.JSONArray) v).length()];
                // Each element is cast to a byte, so 255 is stored as -1 and 300 as 44.
                for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) ((org.json.JSONArray) v).getInt(i);
                intent.putExtra(key, bytes);
            }
            else intent.putExtra(key, String.valueOf(v));
        }
        return intent;
    }
}
