/*
 * Feeds kitchen-scale manufacturer data built by ScaleSimulator to the broadcast decoders and
 * checks what they report. The test object is both FoodMeasureCallback, storing each reading's
 * arguments in readings, and BroadcastManagerCallbacks, logging connection events in events. The
 * ScaleInfo handed to RealScaleInfoManager's listener lands in scaleInfo. decode wraps each packet
 * in a full advertising record and a library ScanResult for ADVERTISING_MAC, and other checks pass
 * such results to ScaleBleUtils.
 */
package com.dravanex.scale.decoder.broadcast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.dravanex.qnble.scanner.ScanRecord;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.config.RealScaleInfoManager;
import com.dravanex.scale.decoder.FoodMeasureCallback;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.sim.ScaleSimulator;
import com.dravanex.scale.utils.ScaleBleUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules of the kitchen-scale advertising layout (BroadcastFoodietDecoderImpl). The decoders need no
 * app, so a plain Application hosts them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BroadcastFoodietDecoderTest implements FoodMeasureCallback, BroadcastManagerCallbacks {
    /**
     * Each entry is one getFoodScaleData call with its 17 arguments in parameter order: index 1
     * negative, 2 overload, 3 weight, 5 steady, 7 ratio.
     */
    private final List<Object[]> readings = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    /**
     * Last ScaleInfo reported through the listener set in setUp; null until one arrives.
     */
    private ScaleInfo scaleInfo;
    private final BleScale scale = new BleScale();

    @Before
    public void setUp() {
        scale.setScaleCategory(123);
        // Each report replaces scaleInfo, so a test sees the latest unit and category.
        RealScaleInfoManager.getInstance().setRealScaleInfoListener(info -> scaleInfo = info);
    }

    private void decode(BroadcastFoodietDecoderImpl decoder, byte[] scaleData) {
        // Both arguments come from the same bytes: the raw record and the ScanResult parsed from
        // it.
        byte[] record = ScaleSimulator.record("KitchenScale", scaleData);
        decoder.decodeData(record, result(record));
    }

    private BroadcastFoodietDecoderImpl single() {
        return new BroadcastFoodietDecoderImpl(RuntimeEnvironment.getApplication(), scale, new BleUser(), this);
    }

    private static ScanResult result(byte[] record) {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return new ScanResult(manager.getAdapter().getRemoteDevice(ScaleSimulator.ADVERTISING_MAC), ScanRecord.parseFromBytes(record), -50);
    }

    @Test
    public void steadyWholeGrams() {
        // Flags 0x01 marks steady, and 125 has no fraction, so the block sends 125 steps with both
        // tenth bytes 0, and ratio 1.0 is expected. scaleData adds firmware 3 and BLE version 2,
        // read back as r[4] and r[16]. The final block byte 0x1F has five low bits set, expected
        // as the unit list 1, 2, 4, 8, 16.
        decode(single(), ScaleSimulator.scaleData(123, ScaleSimulator.block(0x01, 0, 1, 125, 0)));
        Object[] r = readings.get(0);
        assertEquals(125.0, (double) r[3], 0);
        assertEquals(true, r[5]);
        assertEquals(false, r[1]);
        assertEquals(1.0, (double) r[7], 0);
        assertEquals(3, r[4]);
        assertEquals(2, r[16]);
        assertEquals(Arrays.asList(1, 2, 4, 8, 16), r[11]);
        assertEquals(1, scaleInfo.getScaleUnit());
        assertEquals(123, scaleInfo.getScaleCategory());
    }

    @Test
    public void unsteadyTenthsNegativeOverloadAndUnit() {
        BroadcastFoodietDecoderImpl decoder = single();
        // 310.5 has a fraction, so 3105 steps (0x0C21) go out with both tenth bytes set. Flags 0
        // means unsteady, and weight 310.5, ratio 0.1 and unit 3 are expected.
        decode(decoder, ScaleSimulator.scaleData(123, ScaleSimulator.block(0, 0, 3, 310.5, 0)));
        assertEquals(3, scaleInfo.getScaleUnit());
        // Flags 0x07 set steady, negative and overload; magnitude 20 must come back as -20.0, with
        // the unit reported as 1 again.
        decode(decoder, ScaleSimulator.scaleData(123, ScaleSimulator.block(0x01 | 0x02 | 0x04, 0, 1, 20, 0)));
        assertEquals(310.5, (double) readings.get(0)[3], 0);
        assertEquals(false, readings.get(0)[5]);
        assertEquals(0.1, (double) readings.get(0)[7], 0);
        Object[] negative = readings.get(1);
        assertEquals(-20.0, (double) negative[3], 0);
        assertEquals(true, negative[1]);
        assertEquals(true, negative[2]);
        assertEquals(1, scaleInfo.getScaleUnit());
    }

    @Test
    public void checksumLengthAndCompanyErrorsAreDropped() {
        byte[] data = ScaleSimulator.scaleData(123, ScaleSimulator.block(0x01, 0, 1, 125, 0));
        byte[] badSum = data.clone();
        // One more than the sum of bytes 2 to 16.
        badSum[17]++;
        // 17 bytes: the checksum is cut off.
        byte[] shortData = Arrays.copyOf(data, 17);
        byte[] otherCompany = data.clone();
        // The checksum does not cover byte 0, so only the company byte is wrong.
        otherCompany[0] = 0x4C;
        BroadcastFoodietDecoderImpl decoder = single();
        decode(decoder, badSum);
        decode(decoder, shortData);
        decode(decoder, otherCompany);
        assertTrue(readings.isEmpty());
        // The same packets through ScaleBleUtils: a bad checksum gives no scale data, and a short
        // packet gives no category.
        assertNull(ScaleBleUtils.getScaleData(result(ScaleSimulator.record("KitchenScale", badSum))));
        assertEquals(-1, ScaleBleUtils.checkScaleType(result(ScaleSimulator.record("KitchenScale", shortData))));
    }

    @Test
    public void categoryAndModel() {
        ScanResult r = result(ScaleSimulator.record("FoodScale", ScaleSimulator.scaleData(101, ScaleSimulator.block(0, 0, 1, 0, 0))));
        assertEquals(101, ScaleBleUtils.checkScaleType(r));
        // scaleData's model bytes 0x0A and 0x01 read back as the hex string "0A01".
        assertEquals("0A01", ScaleBleUtils.decodeInternalModel(r));
        assertEquals(-1, ScaleBleUtils.checkScaleType(null));
        assertEquals("", ScaleBleUtils.decodeInternalModel(null));
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xFF, 101}, Arrays.copyOf(ScaleBleUtils.getScaleData(r), 3));
    }

    @Test
    public void dualScalePresenceAndPowerOff() {
        scale.setScaleCategory(125);
        // this is passed twice, once as FoodMeasureCallback and once as BroadcastManagerCallbacks.
        BroadcastFoodietDoubleDecoderImpl decoder = new BroadcastFoodietDoubleDecoderImpl(RuntimeEnvironment.getApplication(), scale, new BleUser(), false, this, this);
        // flags2 0x04 and then 0x08 carry no weight. The test expects them to raise connected and
        // disconnected, a single reading from the 50 g packet between them, and no scan callback.
        decode(decoder, ScaleSimulator.scaleData(125, ScaleSimulator.block(0, 0x04, 1, 0, 0)));
        decode(decoder, ScaleSimulator.scaleData(125, ScaleSimulator.block(0x01, 0, 1, 50, 0)));
        decode(decoder, ScaleSimulator.scaleData(125, ScaleSimulator.block(0, 0x08, 1, 0, 0)));
        assertEquals(Arrays.asList("connected", "disconnected"), events);
        assertEquals(1, readings.size());
        assertEquals(50.0, (double) readings.get(0)[3], 0);
        assertFalse(events.contains("scan"));
    }

    @Override
    public void getFoodScaleData(boolean isWeightPeel, boolean isWeightNegative, boolean isWeightOverload, double weight, int scaleVersion, boolean isSteady, ScanResult result, double weightRatio, boolean isStandby, boolean isSupportAppSwitchUnit, boolean isSupportAppPeel, ArrayList<Integer> supportUnitList, double scaleOvertime, int curUnitRatio, boolean isSupportSetScaleOvertime, boolean isSupportMicroMeasureMode, int bleVersion) {
        readings.add(new Object[]{isWeightPeel, isWeightNegative, isWeightOverload, weight, scaleVersion, isSteady, result, weightRatio, isStandby, isSupportAppSwitchUnit, isSupportAppPeel, supportUnitList, scaleOvertime, curUnitRatio, isSupportSetScaleOvertime, isSupportMicroMeasureMode, bleVersion});
    }

    @Override
    public void onDeviceConnected() {
        events.add("connected");
    }

    @Override
    public void onDeviceDisconnected() {
        events.add("disconnected");
    }

    @Override
    public void onScanScale(ScanResult result) {
        events.add("scan");
    }

    @Override
    public void onError(String mac, int errorCode) {
    }

    @Override
    public void onGetData(ScaleMeasuredBean bean) {
    }

    @Override
    public void onGetRealTimeWeight(double weight, double ratio) {
    }

    @Override
    public void onGetStoreData(List<ScaleMeasuredBean> dataList) {
    }

    @Override
    public void onMeasureStateChange(int status) {
    }
}
