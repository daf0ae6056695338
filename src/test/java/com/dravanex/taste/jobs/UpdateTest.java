/*
 * Tests the H5 bundle update that HtmlActivity starts on its first page load, against an
 * UpdateApiServer on the port taken from the taste.update.url system property. serve() zips a
 * Home.html whose body is the version and starts a server offering it with a dialog, silently, or
 * with an error code. restart() relaunches the harness and checks that the local server now serves
 * that version. The one test runs its steps in order because each builds on the bundle the
 * previous step installed: dialog update, silent preparation, same version, server error, then
 * missing bundle.
 */
package com.dravanex.taste.jobs;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dravanex.taste.R;
import com.dravanex.taste.db.SystemConfigRepositoryImpl;
import com.dravanex.taste.harness.AppHarness;
import com.dravanex.taste.harness.PageRecorder;
import com.dravanex.taste.mvp.activity.HtmlActivity;
import com.yolanda.health.qingniuplus.server.controller.H5ZipOperator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubserver.update.UpdateApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** Job 24: the H5 bundle update from HtmlActivity's first page load, against the update API's replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageRecorder.class)
public class UpdateTest {
    /**
     * Not final because restart swaps in a fresh harness; close() closes whichever harness is
     * current.
     */
    private AppHarness app = new AppHarness();
    private UpdateApiServer server;

    @After
    public void close() {
        app.close();
        if (server != null) server.stop();
    }

    /** A new server on the address the app's update client uses (set by AppHarness). */
    private void serve(String version, boolean silent, int error) throws Exception {
        // Stopping the old server frees the port for the new one, whose check and download counts
        // start again.
        if (server != null) server.stop();
        File zip = File.createTempFile("h5zip", ".zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            z.putNextEntry(new ZipEntry("Home.html"));
            z.write(("<html>" + version + "</html>").getBytes(StandardCharsets.UTF_8));
        }
        int port = URI.create(System.getProperty("taste.update.url")).getPort();
        // The two lines of notes become the two items of the dialog's detail list.
        server = UpdateApiServer.start(port, version, zip, silent, error, "faster\nsmaller");
    }

    private Intent htmlPage() {
        // Cleared before each start so every HtmlActivity start asks the server again, which the
        // later check count of 2 relies on.
        HtmlActivity.Companion.setHasCheckH5NewVersion(false);
        return HtmlActivity.Companion.getCallIntent(app.top(), "", "Home.html", new com.dravanex.jsbridge.model.ConfigBean());
    }

    /** Ends the app and starts it again: the local server's start applies a prepared bundle. */
    private void restart(String home) throws Exception {
        app.close();
        app = new AppHarness().launch();
        assertEquals("200 <html>" + home + "</html>", app.http("GET", "/Home.html", null));
        assertEquals(home, H5ZipOperator.INSTANCE.getLocalUpdateH5Version());
    }

    private static String prepared() {
        return SystemConfigRepositoryImpl.INSTANCE.getStringValue("prepare_update_h5_version", "", "");
    }

    @Test
    public void dialogSilentSameAndError() throws Exception {
        serve("2.0.0", false, 0);
        app.launch();
        app.start(htmlPage());
        app.waitFor(15000, () -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.updateDetailLl).getVisibility());
        assertEquals(2, ((RecyclerView) dialog.findViewById(R.id.update_detail_rv)).getAdapter().getItemCount());
        dialog.findViewById(R.id.updateBtn).performClick();
        TextView tip = dialog.findViewById(R.id.updateTipTv);
        app.waitFor(15000, () -> "更新成功".equals(tip.getText().toString()));
        // After 更新成功, the same button reloads the page with the new version in the query.
        dialog.findViewById(R.id.updateBtn).performClick();
        app.waitFor(15000, () -> shadowOf(app.webView()).getLastLoadedUrl().endsWith("h5Version=2.0.0"));
        restart("2.0.0");

        serve("2.0.1", true, 0);
        app.start(htmlPage());
        app.waitFor(15000, () -> "2.0.1".equals(prepared()));
        // Silent mode shows no new dialog; the bundle is downloaded once and stored as prepared
        // until restart applies it.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertEquals(1, server.downloads.get());
        restart("2.0.1");

        app.start(htmlPage());
        // With the same version again, the server counts a second check but no second download,
        // even after 500 ms more.
        app.waitFor(15000, () -> server.checks.get() == 2);
        app.pump(500);
        assertEquals(1, server.downloads.get());

        serve("3.0.0", false, 500);
        // A prepared version stored by hand is cleared when the check gets error 500, with nothing
        // downloaded and no dialog.
        H5ZipOperator.INSTANCE.savePrepareUpdateH5Version("3.0.0");
        app.start(htmlPage());
        app.waitFor(15000, () -> prepared().isEmpty());
        assertEquals(1, server.checks.get());
        assertEquals(0, server.downloads.get());
        assertSame(dialog, ShadowDialog.getLatestDialog());

        // the bundle is missing on the server: the dialog says the update failed
        server.stop();
        server = UpdateApiServer.start(URI.create(System.getProperty("taste.update.url")).getPort(), "3.0.0",
                new File("missing.zip"), false, 0, "faster");
        app.start(htmlPage());
        app.waitFor(15000, () -> ShadowDialog.getLatestDialog() != dialog);
        Dialog failing = ShadowDialog.getLatestDialog();
        failing.findViewById(R.id.updateBtn).performClick();
        app.waitFor(15000, () -> "更新失败".equals(((TextView) failing.findViewById(R.id.updateTipTv)).getText().toString()));
    }
}
