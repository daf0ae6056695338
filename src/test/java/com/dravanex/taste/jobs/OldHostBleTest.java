/*
 * Drives the scale and generic Bluetooth LE bridge calls of HtmlActivity against a simulated scale
 * and checks the callback scripts that reach the page. Each test starts from start(), which
 * launches the app, switches the simulator's Bluetooth on, opens Home.html and drains what was
 * sent while it loaded. Bridge calls go through call(), which adds a success id and an "-fail" id,
 * pumps briefly and returns page(). page() is the running log of every script sent, so later
 * checks also see earlier callbacks. The simulator's advertise, connectable and weigh calls
 * produce the readings the page is expected to receive.
 */
package com.dravanex.taste.jobs;

import android.Manifest;

import com.dravanex.jsbridge.model.ConfigBean;
import com.dravanex.scale.sim.ScaleSimulator;
import com.dravanex.taste.harness.AppHarness;
import com.dravanex.taste.harness.PageRecorder;
import com.dravanex.taste.mvp.activity.HtmlActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 22 (scale part) and 23: the scale and the generic Bluetooth LE module on HtmlActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageRecorder.class)
public class OldHostBleTest {
    /**
     * JSON member fragments reused both in call arguments and in expected callback text, so both
     * sides spell the device and service ids the same way.
     */
    private static final String DEVICE = "\"deviceId\":\"" + ScaleSimulator.CONNECTABLE_MAC + "\"";
    private static final String SERVICE = "\"serviceId\":\"0000FFE0-0000-1000-8000-00805F9B34FB\"";
    private final AppHarness app = new AppHarness();
    /**
     * Holds every script seen during the test; page() appends to it and never clears it.
     */
    private final StringBuilder page = new StringBuilder();
    private ScaleSimulator scale;

    @Before
    public void start() throws Exception {
        app.launch();
        scale = new ScaleSimulator(RuntimeEnvironment.getApplication());
        scale.setBluetooth(true);
        app.start(HtmlActivity.Companion.getCallIntent(RuntimeEnvironment.getApplication(), "", "Home.html", new ConfigBean()));
        assertTrue(app.top() instanceof HtmlActivity);
        // Discards the scripts sent while the page opened, so the log starts with the test's own
        // calls.
        app.sent();
    }

    @After
    public void close() {
        app.close();
    }

    /** All that reached the page so far, with the JSON strings' quotes unescaped. */
    private String page() {
        // app.sent() is also called elsewhere just to throw output away, so each batch is appended
        // here to keep the full history. Unescaping \" lets expectations use plain quotes inside
        // JSON that the page got as a string.
        page.append(String.join("\n", app.sent()).replace("\\\"", "\"")).append('\n');
        return page.toString();
    }

    private String call(String method, String args, String id) throws Exception {
        // Builds the argument array [{args},"id","id-fail"], where args are the object's members
        // without braces. For example, call("x", "\"a\":1", "k") sends [{"a":1},"k","k-fail"],
        // naming k for success and k-fail for failure.
        app.call(method, "[{" + args + "},\"" + id + "\",\"" + id + "-fail\"]");
        app.pump(100);
        return page();
    }

    @Test
    public void deviceStatusAndScaleWeight() throws Exception {
        // Each status type is queried with its own name as the callback id, so every answer can be
        // told apart in the shared log.
        String[] types = {"bluetooth", "microphone", "speechRecognition", "supportSpeechRecognition", "camera",
                "location_permission", "location_service", "album"};
        for (String type : types) call("getDeviceStatus", "\"type\":\"" + type + "\"", type);
        String out = page();
        for (String type : types) assertTrue(out, out.contains("QNBridgeCallback(\"" + type + "\",{\"status\":"));
        // No location permission is granted here, so location_permission is expected to report 0,
        // while Bluetooth, switched on in start(), reports 1.
        assertTrue(out, out.contains("(\"bluetooth\",{\"status\":1})") && out.contains("(\"location_permission\",{\"status\":0})"));
        // LISTENERS is cut from index 2 up to its first '}', dropping its opening two characters
        // and the brace so that call() can wrap the members in its own braces.
        call("registerBleScaleEventListener", ScaleTest.LISTENERS.substring(2, ScaleTest.LISTENERS.indexOf('}')), "ok");
        call("doBleOperation", "\"type\":\"START_SCAN_SCALE_DATA\"", "op");
        // Starting the scan is expected to report Bluetooth enabled and permitted through the "st"
        // callback, whose inner JSON string page() has unescaped.
        assertTrue(page().contains("\"st\",\"{\"bluetoothEnable\":1,\"bluetoothPermission\":1"));
        app.pump(600);
        scale.advertise(123, 125, true, false, false, 1);
        app.pump(100);
        out = page();
        // The simulated advertisement must arrive as a steady 125.0 g reading.
        assertTrue(out, out.contains("\"data\",\"{\"weight\":125.0,\"weightUnit\":\"g\",\"type\":0,\"overWeight\":false,\"isSteady\":1"));
        assertTrue(out, out.contains("\"scale_name\":\"KitchenScale\""));
        // the page is closed: the scale's readings no longer reach it
        app.top().finish();
        app.pump(200);
        // Throws away everything sent so far, so the check below sees only what follows the page's
        // closing.
        app.sent();
        scale.advertise(123, 130, true, false, false, 1);
        app.pump(100);
        // Reads app.sent() directly rather than page(), which would still hold the earlier 125.0
        // reading.
        out = String.join("\n", app.sent());
        assertFalse(out, out.contains("weight"));
    }

    @Test
    public void connectableScaleShowsTheMilkUnitChosen() throws Exception {
        call("registerBleScaleEventListener", ScaleTest.LISTENERS.substring(2, ScaleTest.LISTENERS.indexOf('}')), "ok");
        call("doBleOperation", "\"type\":\"START_SCAN_SCALE_DATA\"", "op");
        app.pump(600);
        // The simulator offers a connectable scale; the pause follows before the unit change is
        // written.
        scale.connectable(200);
        app.pump(300);
        call("writeDecodeToScale", "\"type\":\"setUnit\",\"data\":\"milkml\"", "w");
        scale.weigh(100, true);
        app.pump(100);
        String out = page();
        // Searches only from the "w" callback onward, so a weight reported before the unit change
        // cannot satisfy the check.
        assertTrue(out, out.substring(out.indexOf("QNBridgeCallback(\"w\"")).contains("\"weightUnit\":\"milkml\""));
        call("doBleOperation", "\"type\":\"DISCONNECT_SCALE\"", "end");
    }

    @Test
    public void genericModuleDiscoversConnectsNotifiesWritesReadsCloses() throws Exception {
        // Before location permissions are granted, discovery is expected to fail through d0-fail
        // with code 1001.
        assertTrue(call("startBleDevicesDiscovery", "\"services\":[],\"interval\":0,\"timeout\":0", "d0").contains("(\"d0-fail\",1001)"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // Registers the four listeners, mapping each short name to its method (found to
        // DeviceFound, conn to ConnectionStateChange, val to CharacteristicValueChange, any other
        // to ScanStateChange), and uses the short name as the listener's callback.
        for (String l : new String[]{"found", "conn", "val", "scan"}) {
            call("setBle" + (l.equals("found") ? "DeviceFound" : l.equals("conn") ? "ConnectionStateChange"
                    : l.equals("val") ? "CharacteristicValueChange" : "ScanStateChange") + "Listener", "\"callback\":\"" + l + "\"", l + "-set");
        }
        assertTrue(call("startBleDevicesDiscovery", "\"services\":[],\"interval\":0,\"timeout\":0", "d").contains("(\"scan\",{\"isScan\":true})"));
        scale.connectable(200);
        // Discovery results arrive asynchronously, so the test waits up to 5000 ms for a found
        // callback listing the simulated FoodScale.
        app.waitFor(5000, () -> page().contains("QNBridgeCallback(\"found\",{\"devices\":[{\"name\":\"FoodScale\"," + DEVICE));
        assertTrue(call("stopBleDevicesDiscovery", "", "s").contains("(\"scan\",{\"isScan\":false})"));
        // An address the simulator does not offer is expected to fail with 1008.
        assertTrue(call("createBleConnection", "\"deviceId\":\"AA:BB:CC:DD:EE:FF\",\"timeout\":5000", "u").contains("(\"u-fail\",1008)"));
        call("createBleConnection", DEVICE + ",\"timeout\":5000", "c");
        app.pump(300);
        assertTrue(page().contains("(\"conn\",{" + DEVICE + ",\"state\":\"connected\"})"));
        String out = call("findBleDeviceCharacteristics", DEVICE + ",\"services\":[]", "ch");
        // The connected device must list exactly two characteristics, FFE1 then FFE2, both under
        // the same service.
        assertTrue(out, out.contains("(\"ch\",{\"characteristics\":[{" + SERVICE + ",\"characteristicId\":\"0000FFE1-0000-1000-8000-00805F9B34FB\"},{"
                + SERVICE + ",\"characteristicId\":\"0000FFE2-0000-1000-8000-00805F9B34FB\"}]})"));
        // Prefix of a val listener callback for FFE1; the hex values that follow are compared
        // exactly as given.
        String value = "(\"val\",{" + DEVICE + "," + SERVICE + ",\"characteristicId\":\"0000FFE1-0000-1000-8000-00805F9B34FB\",\"value\":\"";
        out = call("notifyBleCharacteristicValueChange", DEVICE + "," + SERVICE + ",\"characteristicId\":\"0000FFE1-0000-1000-8000-00805F9B34FB\",\"state\":true", "n");
        assertTrue(out, out.contains("QNBridgeCallback(\"n\")") && out.contains(value + "AC800E"));
        out = call("writeBleCharacteristicValue", DEVICE + "," + SERVICE + ",\"characteristicId\":\"0000FFE2-0000-1000-8000-00805F9B34FB\",\"value\":\"AC0204B2\"", "w");
        // Writing to FFE2 is expected to produce a notification on FFE1; the closing "}) in the
        // check makes sure it is the whole value.
        assertTrue(out, out.contains("QNBridgeCallback(\"w\")") && out.contains(value + "AC810431\"})"));
        out = call("readBleCharacteristicValue", DEVICE + "," + SERVICE + ",\"characteristicId\":\"0000FFE1-0000-1000-8000-00805F9B34FB\"", "r");
        assertTrue(out, out.contains("QNBridgeCallback(\"r\")"));
        out = call("closeBleConnection", DEVICE, "cl");
        // Closing is reported both through the cl callback and through the conn listener with
        // state disconnect.
        assertTrue(out, out.contains("QNBridgeCallback(\"cl\")") && out.contains("(\"conn\",{" + DEVICE + ",\"state\":\"disconnect\"})"));
    }
}
