/*
 * Drives the page bridge calls for a Bluetooth kitchen scale under Robolectric, with a
 * ScaleSimulator on the application context acting as the device. Each test gets a launched
 * harness with Bluetooth on, and usually registers the listener that maps scale events to the page
 * callbacks st, data, dst and det. It then starts a scan, makes the simulator advertise, connect
 * or weigh, and pumps the main looper so delayed work runs. Checks read the page output through
 * page(); a bare page() call throws away earlier output, so the next check sees only what the
 * following step caused.
 */
package com.dravanex.taste.jobs;

import com.dravanex.scale.sim.ScaleSimulator;
import com.dravanex.taste.harness.AppHarness;
import com.dravanex.taste.harness.PageRecorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 19-21: the kitchen scale on the page (new host), with the scale stand-in as the device. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageRecorder.class)
public class ScaleTest {
    /**
     * Arguments follow the bridge's usual order: the parameter object, then the success and
     * failure callback names. The object names the page callback for each of the four scale
     * events, and the assertions search for those short names.
     */
    static final String LISTENERS = "[{\"onBleStatusChange\":\"st\",\"onGetScaleData\":\"data\","
            + "\"onGetDeviceStatusType\":\"dst\",\"onConnectedDeviceDetail\":\"det\"},\"ok\",\"f\"]";
    private final AppHarness app = new AppHarness();
    private ScaleSimulator scale;

    @Before
    public void start() {
        app.launch();
        scale = new ScaleSimulator(RuntimeEnvironment.getApplication());
        scale.setBluetooth(true);
    }

    @After
    public void close() {
        app.close();
    }

    /** What reached the page since the last look, with the JSON strings' quotes unescaped. */
    private String page() {
        // State and detail objects arrive inside quoted JSON strings with escaped quotes, so each
        // backslash-quote is turned back into a quote and the assertions can spell them with plain
        // quotes.
        return String.join("\n", app.sent()).replace("\\\"", "\"");
    }

    private String op(String type) throws Exception {
        app.call("doBleOperation", "[{\"type\":\"" + type + "\"},\"ok\",\"f\"]");
        return page();
    }

    private String write(String type, String data) throws Exception {
        app.call("writeDecodeToScale", "[{\"type\":\"" + type + "\",\"data\":\"" + data + "\"},\"w\",\"f\"]");
        // The 100 ms pump lets the scale's answer to the command reach the page before it is read.
        app.pump(100);
        return page();
    }

    private void scan() throws Exception {
        op("START_SCAN_SCALE_DATA");
        app.pump(600); // the scan starts 500 ms after the operation
    }

    @Test
    public void listenerAndStartReportTheState() throws Exception {
        app.call("registerBleScaleEventListener", LISTENERS);
        String state = "\"st\",\"{\"bluetoothEnable\":1,\"bluetoothPermission\":1,\"locationPermission\":0,\"locationServiceEnable\":1}\"";
        assertTrue(page().contains(state));
        // A start request sends the current state again and answers the ok callback with an empty
        // object.
        String started = op("START_SCAN_SCALE_DATA");
        assertTrue(started, started.contains(state) && started.contains("QNBridgeCallback(\"ok\",\"{}\")"));
        scale.setBluetooth(false);
        app.pump(100);
        assertTrue(page().contains("\"st\",\"{\"bluetoothEnable\":0"));
        // With Bluetooth off, the start request still reports the state, now with bluetoothEnable
        // 0.
        assertTrue(op("START_SCAN_SCALE_DATA").contains("\"st\",\"{\"bluetoothEnable\":0"));
        app.call("unregisterBleScaleEventListener", "[{},\"u\",\"f\"]");
        // Drops the unregister reply, so the check below sees only what the Bluetooth change
        // sends.
        page();
        scale.setBluetooth(true);
        app.pump(100);
        assertFalse(page().contains("\"st\""));
    }

    @Test
    public void aClosedPageGetsNoMoreStates() throws Exception {
        // The listener is registered from a second page, which navigateBack then closes, so no
        // page is left listening when Bluetooth goes off.
        app.call("navigateTo", "[{\"url\":\"Home.html?p=2\"},\"n\",\"nErr\"]");
        app.call("registerBleScaleEventListener", LISTENERS);
        scan();
        app.call("navigateBack", "[{},\"b\",\"bErr\"]");
        page();
        scale.setBluetooth(false);
        app.pump(100);
        assertFalse(page().contains("\"st\""));
    }

    @Test
    public void advertisedWeightsReachThePage() throws Exception {
        // Records each connection state broadcast in the app, or -1 when the extra is missing. The
        // last check reads from the first 1 onward, and subList throws if no 1 ever came.
        List<Integer> states = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getIntExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", -1));
            }
        }, new IntentFilter("com.dravanex.ble.BROADCAST_CONNECTION_STATE"));
        app.call("registerBleScaleEventListener", LISTENERS);
        scan();
        page();
        scale.advertise(123, 125, true, false, false, 1);
        scale.advertise(123, 310, false, false, false, 1);
        scale.advertise(123, 12.5, false, true, false, 1);
        app.pump(100);
        String out = page();
        assertTrue(out, out.contains("\"dst\",{\"status\":\"connected\"}"));
        assertTrue(out, out.contains("{\"weight\":125.0,\"weightUnit\":\"g\",\"type\":0,\"overWeight\":false,\"isSteady\":1,\"precision\":0"));
        assertTrue(out, out.contains("{\"weight\":310.0,\"weightUnit\":\"g\",\"type\":0,\"overWeight\":false,\"isSteady\":0,\"precision\":0"));
        assertTrue(out, out.contains("{\"weight\":-12.5,\"weightUnit\":\"g\",\"type\":1,\"overWeight\":false,\"isSteady\":0,\"precision\":1"));
        // Splitting on the det callback yields one piece more than its occurrences while text
        // follows the last one. One detail report gives 2 pieces and passes, so three
        // advertisements must not report the detail three times.
        assertEquals(out, 1, out.split("QNBridgeCallback\\(\"det\"").length - 1);
        assertTrue(out, out.contains("\"det\",\"{\"firmware_version\":\"3\",\"device_model\":\"0A01\",\"mac\":\""
                + ScaleSimulator.ADVERTISING_MAC + "\",\"scale_name\":\"KitchenScale\"}\""));
        // once connected, later advertisements report no "found" state (5)
        assertFalse(states.toString(), states.subList(states.indexOf(1), states.size()).contains(5));
    }

    @Test
    public void stopRightAfterStartLeavesNoScan() throws Exception {
        op("STOP_SCAN_SCALE_DATA"); // ends what an earlier test's page left scanning (the scan outlives a page)
        // A full second lets that stop finish before this test's own start.
        app.pump(1000);
        op("START_SCAN_SCALE_DATA");
        op("STOP_SCAN_SCALE_DATA");
        // 600 ms passes the 500 ms delay of the scan start, so a start the stop failed to cancel
        // would be scanning when the advertisement below is sent.
        app.pump(600);
        assertEquals(0, scale.advertise(123, 100, true, false, false, 1));
    }

    @Test
    public void connectableScaleWeighsTaresSetsAndReconnects() throws Exception {
        app.call("registerBleScaleEventListener", LISTENERS);
        scan();
        scale.connectable(200);
        app.pump(300);
        String out = page();
        assertTrue(out, out.contains("\"dst\",{\"status\":\"connected\"}") && out.contains("{\"weight\":200.0,\"weightUnit\":\"g\""));
        assertTrue(out, out.contains("\"scale_name\":\"FoodScale\""));
        scale.weigh(250, true);
        app.pump(100);
        assertTrue(page().contains("{\"weight\":250.0,\"weightUnit\":\"g\""));
        out = write("setPeeled", "");
        assertTrue(out, out.contains("\"dst\",{\"status\":\"onPeeled\"}") && out.contains("{\"weight\":0.0,"));
        write("setUnit", "oz");
        assertEquals(3, scale.getUnit());
        // Weighing 300 after taring at 250 reports 50.0, the difference, with the unit now oz.
        scale.weigh(300, true);
        app.pump(100);
        assertTrue(page().contains("{\"weight\":50.0,\"weightUnit\":\"oz\""));
        write("newSetStandbyTime", "600");
        assertEquals(600, scale.getOvertime());
        write("newSetStandbyTime", "300");
        assertEquals(300, scale.getOvertime());
        write("newSetStandbyTime", "240");
        assertEquals(240, scale.getOvertime());
        assertTrue(write("setMicroMeasure", "1").contains("\"precision\":1"));
        assertTrue(scale.isMicro());
        // Turning the scale off reports it disconnected, and the scan and connect below show it
        // can be found again; DISCONNECT_SCALE is then tried the same way.
        assertTrue(write("setDeviceOff", "").contains("\"dst\",{\"status\":\"disconnected\"}"));
        scan();
        scale.connectable(100);
        app.pump(300);
        assertTrue(page().contains("\"dst\",{\"status\":\"connected\"}"));
        assertTrue(op("DISCONNECT_SCALE").contains("\"dst\",{\"status\":\"disconnected\"}"));
        scan();
        scale.connectable(100);
        app.pump(300);
        out = page();
        assertTrue(out, out.contains("\"dst\",{\"status\":\"connected\"}") && out.contains("{\"weight\":100.0,"));
    }
}
