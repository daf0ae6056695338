/*
 * Plays a Bluetooth kitchen scale through Robolectric's shadows. record, scaleData and block
 * assemble advertising packets, and send hands each one to every scan callback the shadow scanner
 * holds. For the connectable scale, attach runs when the app connects: it publishes the scale's
 * service and puts Relay between the shadow and the app's callback. Each written frame then
 * reaches onWrite, which checks it, updates grams, tare, unit, overtime or micro, and answers
 * through notifyFrame with a block from reading(). gatt marks the live connection; once powerOff
 * clears it, no more frames are sent.
 */
package com.dravanex.scale.sim;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.dravanex.scale.measure.ble.ScaleFoodietManager;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the Bluetooth kitchen scale (a device), played through Robolectric's Bluetooth
 * shadows with the byte layout of BroadcastFoodietDecoderImpl: an advertising "KitchenScale"
 * (category 123 or 125) that sends the weight it is given, and a connectable category-101 scale
 * ("FoodScale") that answers the GATT writes of ScaleFoodietManager and notifies readings.
 */
public class ScaleSimulator {
    public static final String ADVERTISING_MAC = "C0:FF:EE:00:01:23";
    public static final String CONNECTABLE_MAC = "C0:FF:EE:00:01:01";
    public static final String CONNECTABLE_NAME = "FoodScale";
    /**
     * Indexed by unit code: "g" is 1 and "milkml" 5; command never matches index 0.
     */
    private static final String[] UNITS = {"", "g", "ml", "oz", "lb", "milkml"};

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Every frame the connectable scale received, as hex. */
    public final List<String> received = new ArrayList<>();

    // state of the connectable scale
    private double grams;
    private double tare;
    private boolean steady = true;
    private int unit = 1;
    /**
     * Set by the 0x03 table or the 0x05 value; sent in bytes 7 and 8 of each reading block.
     */
    private int overtime = 120;
    private boolean micro;
    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;
    private BluetoothGattCharacteristic notifyCharacteristic;

    public ScaleSimulator(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * One line of the start runner: "advertise grams [steady] [negative] [overload] [125] [unit]",
     * "connectable grams", "weigh grams [unsteady]", "off", "bluetooth on|off". Returns what it did.
     */
    public String command(String line) {
        // p[1] must hold the weight for advertise, connectable and weigh; a missing or non-numeric
        // one throws.
        String[] p = line.trim().split("\\s+");
        switch (p[0]) {
            case "advertise":
                // Option words follow the weight in any order, and with several unit names the
                // latest in UNITS wins. "advertise 12.5 steady oz" sends category 123, steady,
                // unit 3, 12.5 g.
                List<String> words = Arrays.asList(p).subList(2, p.length);
                int u = 1;
                for (int i = 1; i < UNITS.length; i++) {
                    if (words.contains(UNITS[i])) u = i;
                }
                int n = advertise(words.contains("125") ? 125 : 123, Double.parseDouble(p[1]), words.contains("steady"),
                        words.contains("negative"), words.contains("overload"), u);
                return "scale advertised to " + n + " scan(s)";
            case "connectable":
                return "scale connectable, advertised to " + connectable(Double.parseDouble(p[1])) + " scan(s)";
            case "weigh":
                weigh(Double.parseDouble(p[1]), !Arrays.asList(p).contains("unsteady"));
                return "scale weighs " + p[1];
            case "off":
                powerOff();
                return "scale off";
            case "bluetooth":
                setBluetooth("on".equals(p[1]));
                return "bluetooth " + p[1];
            default:
                return "unknown scale command";
        }
    }

    /** Sends one advertising packet of a category 123/125 "KitchenScale" to the running scans. */
    public int advertise(int category, double weight, boolean steady, boolean negative, boolean overload, int unit) {
        // A negative weight sets the negative bit even without the word, and block gets only the
        // magnitude: -20, steady, gives flags 0x03 and 20.
        int flags = (steady ? 0x01 : 0) | (negative || weight < 0 ? 0x02 : 0) | (overload ? 0x04 : 0);
        byte[] block = block(flags, 0, unit, Math.abs(weight), 0);
        return send(ADVERTISING_MAC, "KitchenScale", scaleData(category, block));
    }

    /** Powers the connectable scale on with a weight and advertises it once; the app connects. */
    public int connectable(double weight) {
        grams = weight;
        tare = 0;
        BluetoothDevice device = adapter().getRemoteDevice(CONNECTABLE_MAC);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(CONNECTABLE_NAME);
        // attach runs when a GATT connection to this device is opened.
        shadowDevice.setGattConnectionInterceptor(this::attach);
        // Category 101, carrying the current reading block; steady, unit, overtime and micro keep
        // their earlier values.
        return send(CONNECTABLE_MAC, CONNECTABLE_NAME, scaleData(101, reading()));
    }

    /** Puts a new weight on the connected scale, which notifies it. */
    public void weigh(double weight, boolean steady) {
        grams = weight;
        this.steady = steady;
        // When not connected only the state changes, and the next reading carries it.
        notifyFrame(0x80, reading());
    }

    /** The connected scale powers off (drops the connection). */
    public void powerOff() {
        BluetoothGatt g = gatt;
        // Cleared before the shadow reports the disconnection, so frames sent from then on are
        // dropped; a second call finds null and does nothing.
        gatt = null;
        if (g != null) {
            ((ShadowBluetoothGatt) Shadow.extract(g)).notifyDisconnection(CONNECTABLE_MAC);
        }
    }

    public void setBluetooth(boolean on) {
        ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter());
        shadowAdapter.setEnabled(on);
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
    }

    public int getUnit() {
        return unit;
    }

    public int getOvertime() {
        return overtime;
    }

    public boolean isMicro() {
        return micro;
    }

    private BluetoothAdapter adapter() {
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    private int send(String mac, String name, byte[] scaleData) {
        ScanRecord scanRecord = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ClassParameter.from(byte[].class, record(name, scaleData)));
        ScanResult result = new ScanResult(adapter().getRemoteDevice(mac), scanRecord, -50, SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter().getBluetoothLeScanner());
        // Iterates a copy, so a callback that starts or stops a scan while handling the result
        // does not change the list being walked.
        List<ScanCallback> callbacks = new ArrayList<>(scanner.getScanCallbacks());
        for (ScanCallback callback : callbacks) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        return callbacks.size();
    }

    /** Advertising record: flags, complete local name, manufacturer data. */
    public static byte[] record(String name, byte[] scaleData) {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        // Each structure is a length byte counting the type byte and data, then the type, then the
        // data; this first one is the flags structure.
        record.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        // "KitchenScale" has 12 ASCII bytes, so its length byte is 13; 18 bytes of scale data give
        // 19, and the record is 3 + 14 + 20 = 37 bytes.
        record.write(nameBytes.length + 1);
        record.write(0x09);
        record.write(nameBytes, 0, nameBytes.length);
        record.write(scaleData.length + 1);
        record.write(0xFF);
        record.write(scaleData, 0, scaleData.length);
        return record.toByteArray();
    }

    /** Manufacturer data: company id, category, model 0A01, firmware 3, ble version 2, block, checksum. */
    public static byte[] scaleData(int category, byte[] block) {
        byte[] data = new byte[18];
        data[0] = (byte) 0xFF;
        data[1] = (byte) 0xFF;
        data[2] = (byte) category;
        data[3] = 0x0A;
        data[4] = 0x01;
        data[5] = 3;
        data[6] = 2;
        System.arraycopy(block, 0, data, 7, 10);
        // The checksum covers bytes 2 to 16, not the two company bytes.
        data[17] = (byte) sum(data, 2, 17);
        return data;
    }

    /** Reading block; weight in grams (magnitude), a fractional weight is sent in 0.1 g steps. */
    public static byte[] block(int flags, int flags2, int unit, double weight, int overtime) {
        // Tenths are used when flags2 has the micro bit or the weight has a fraction: 310.5 gives
        // 3105 steps, 125 gives 125.
        boolean tenth = micro(flags2) || weight != Math.floor(weight);
        int steps = (int) Math.round(tenth ? weight * 10 : weight);
        // Bytes: flags, flags2, unit, two bytes that are both 1 in tenths, steps high and low,
        // overtime high and low, then 0x1F. Only the low 16 bits of steps and overtime are
        // written.
        return new byte[]{(byte) flags, (byte) flags2, (byte) unit, (byte) (tenth ? 1 : 0), (byte) (tenth ? 1 : 0),
                (byte) (steps >> 8), (byte) steps, (byte) (overtime >> 8), (byte) overtime, 0x1F};
    }

    private static boolean micro(int flags2) {
        return (flags2 & 0x02) != 0;
    }

    private byte[] reading() {
        // 300 g on a 100 g tare, steady, gives net 200 and flags 0xF9: 0x01 steady, 0x08 tare set,
        // 0xF0 always set. A net above 5000 adds 0x04.
        double net = grams - tare;
        int flags = (steady ? 0x01 : 0) | (net < 0 ? 0x02 : 0) | (net > 5000 ? 0x04 : 0) | (tare != 0 ? 0x08 : 0) | 0xF0;
        return block(flags, 0x01 | (micro ? 0x02 : 0), unit, Math.abs(net), overtime);
    }

    static int sum(byte[] data, int from, int end) {
        int s = 0;
        // Unsigned byte sum over [from, end), cut to 8 bits: 0xFF plus 0x02 gives 0x01.
        for (int i = from; i < end; i++) s += data[i] & 0xFF;
        return s & 0xFF;
    }

    /** Called when the app opens a GATT connection to the connectable scale. */
    private void attach(BluetoothGatt newGatt) {
        gatt = newGatt;
        final ShadowBluetoothGatt shadowGatt = Shadow.extract(newGatt);
        BluetoothGattService service = new BluetoothGattService(ScaleFoodietManager.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notifyCharacteristic = new BluetoothGattCharacteristic(ScaleFoodietManager.NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(ScaleFoodietManager.CCCD_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifyCharacteristic);
        service.addCharacteristic(new BluetoothGattCharacteristic(ScaleFoodietManager.WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        notifyCharacteristic.setValue(frame(0x80, reading()));
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(notifyCharacteristic);
        // The app's callback is kept and Relay takes its place, so the shadow's events pass
        // through the simulator first.
        appCallback = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new Relay());
        // Posted, so the connection callback runs on a later main-looper turn, not inside the
        // app's connect call.
        handler.post(() -> shadowGatt.notifyConnection(CONNECTABLE_MAC));
    }

    /** Passes the shadow's callbacks to the app's and plays the scale's side of the writes. */
    private class Relay extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            appCallback.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            appCallback.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            appCallback.onDescriptorWrite(g, descriptor, status);
            // A reading follows the descriptor write on a later turn, after the app has handled
            // the write result.
            handler.post(() -> notifyFrame(0x80, reading()));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            appCallback.onCharacteristicRead(g, characteristic, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            appCallback.onCharacteristicRead(g, characteristic, value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            appCallback.onCharacteristicWrite(g, characteristic, status);
            // Copied before posting, since the app may set a new value on the same characteristic
            // before onWrite runs.
            final byte[] frame = characteristic.getValue().clone();
            handler.post(() -> onWrite(frame));
        }
    }

    /** The scale's answer to a frame written by the app. */
    private void onWrite(byte[] f) {
        StringBuilder hex = new StringBuilder();
        for (byte b : f) hex.append(String.format("%02X", b));
        received.add(hex.toString());
        // A valid frame has at least 4 bytes, starts with 0xAC, holds its total length in byte 2
        // and ends with the sum of all earlier bytes. A unit change to 3 is AC 01 05 03 B5, as
        // 0xAC + 0x01 + 0x05 + 0x03 = 0xB5.
        if (f.length < 4 || (f[0] & 0xFF) != 0xAC || f[2] != f.length || sum(f, 0, f.length - 1) != (f[f.length - 1] & 0xFF)) {
            return;
        }
        switch (f[1]) {
            case 0x01:
                // Bytes are signed, so only 1 to 5 are taken; any other value keeps the unit.
                if (f[3] >= 1 && f[3] <= 5) unit = f[3];
                break;
            case 0x02:
                tare = grams;
                // Tare answers with an empty 0x81 frame and then, after the switch, the usual
                // reading, now with net 0.
                notifyFrame(0x81, new byte[0]);
                break;
            case 0x03:
                // Index 1, 2 or 3 picks 120, 210 or 300; other indices are ignored but still
                // answered with a reading.
                if (f[3] >= 1 && f[3] <= 3) overtime = new int[]{0, 120, 210, 300}[f[3]];
                break;
            case 0x04:
                powerOff();
                return;
            case 0x05:
                overtime = ((f[3] & 0xFF) << 8) | (f[4] & 0xFF);
                break;
            case 0x06:
                micro = f[3] == 1;
                break;
            default:
                return;
        }
        notifyFrame(0x80, reading());
    }

    private static byte[] frame(int cmd, byte[] payload) {
        byte[] f = new byte[payload.length + 4];
        f[0] = (byte) 0xAC;
        f[1] = (byte) cmd;
        // The length counts header, command, length and checksum too: an empty payload gives 4, so
        // the tare answer is AC 81 04 31.
        f[2] = (byte) f.length;
        System.arraycopy(payload, 0, f, 3, payload.length);
        f[f.length - 1] = (byte) sum(f, 0, f.length - 1);
        return f;
    }

    private void notifyFrame(int cmd, byte[] payload) {
        BluetoothGatt g = gatt;
        if (g == null || appCallback == null) {
            return;
        }
        byte[] f = frame(cmd, payload);
        notifyCharacteristic.setValue(f);
        // Goes straight to the app's callback through its byte-array overload, not through the
        // shadow.
        appCallback.onCharacteristicChanged(g, notifyCharacteristic, f);
    }
}
