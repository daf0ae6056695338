package com.dravanex.scale.decoder.broadcast;

import android.content.Context;
import android.util.Log;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.config.RealScaleInfoManager;
import com.dravanex.scale.decoder.FoodMeasureCallback;
import com.dravanex.scale.decoder.FoodietMeaureDecoder;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.utils.ScaleBleUtils;

import java.util.ArrayList;

/**
 * Kitchen scale data layout.
 *
 * Advertising record: the usual AD structures (length, type, data). An advertising scale names
 * itself "KitchenScale" (AD 0x09); the connectable scale (category 101) uses another name. Both
 * carry manufacturer-specific data (AD 0xFF), 18 bytes:
 * <pre>
 *  0-1   company id 0xFFFF, little-endian
 *  2     scale category: 101 connectable (GATT) scale, 123 advertising scale, 125 dual advertising
 *        scale (also reports its presence and power-off)
 *  3-4   internal model, uint16 big-endian (reported as four hex digits)
 *  5     scale firmware version
 *  6     Bluetooth module version
 *  7-16  reading block, below
 *  17    checksum: sum of bytes 2..16, low 8 bits
 * </pre>
 * Reading block (10 bytes, the same in the GATT reading frame):
 * <pre>
 *  +0    flags: bit0 steady, bit1 negative, bit2 overload, bit3 tared, bit4 standby code can be
 *        set (setStandby), bit5 the app may switch the unit, bit6 the app may tare, bit7 the idle
 *        power-off time can be set (setScaleOvertime)
 *  +1    flags2: bit0 micro-measure mode supported, bit1 micro-measure mode on, bit2 (125) on
 *        and nothing weighed since power-on, bit3 (125) powering off
 *  +2    unit shown: 1 g, 2 ml, 3 oz, 4 lb:oz, 5 milk ml
 *  +3    decimals shown
 *  +4    weight step: 0 = 1 g, 1 = 0.1 g
 *  +5-6  weight in steps, uint16 big-endian; grams = steps x step, negative when bit1 is set
 *  +7-8  idle power-off time in seconds, uint16 big-endian
 *  +9    units offered, OR of 1 g, 2 ml, 4 milk ml, 8 oz, 16 lb
 * </pre>
 * GATT (category 101): service 0000ffe0-0000-1000-8000-00805f9b34fb, notify characteristic ffe1
 * (scale to app, notifications enabled through descriptor 2902), write characteristic ffe2 (app to
 * scale). Every frame is 0xAC, command, total length, payload, checksum (sum of all bytes before
 * it, low 8 bits). Scale to app: 0x80 reading (payload the reading block, 14 bytes), 0x81 tared
 * (4 bytes). App to scale: 0x01 unit (1 byte, codes as above), 0x02 tare, 0x03 standby code
 * (1 byte: 1 = 120 s, 2 = 210 s, 3 = 300 s), 0x04 power off, 0x05 idle power-off time (uint16
 * seconds, big-endian), 0x06 micro-measure mode (1 byte, 0 off / 1 on). The scale answers a
 * setting with a reading frame that shows it.
 *
 * A record of the wrong length or checksum is dropped. A reading is taken as stale after 3 s
 * without one (ScaleFoodBroadcastServiceManager).
 */
public class BroadcastFoodietDecoderImpl implements FoodietMeaureDecoder {
    private static final String TAG = "BroadcastFoodietDecoder";
    protected Context mContext;
    protected BleScale bleScale;
    protected BleUser bleUser;
    protected FoodMeasureCallback callback;

    public BroadcastFoodietDecoderImpl(Context context, BleScale bleScale, BleUser bleUser, FoodMeasureCallback callback) {
        this.mContext = context;
        this.bleScale = bleScale;
        this.bleUser = bleUser;
        this.callback = callback;
    }

    @Override
    public void decodeData(byte[] data, ScanResult result) {
        byte[] scaleData = ScaleBleUtils.findManufacturerData(data);
        if (scaleData == null || scaleData.length != ScaleBleUtils.SCALE_DATA_LENGTH) {
            Log.w(TAG, "no kitchen-scale data of the right length");
            return;
        }
        if (ScaleBleUtils.checksum(scaleData, 2, scaleData.length - 1) != (scaleData[scaleData.length - 1] & 0xFF)) {
            Log.w(TAG, "checksum error");
            return;
        }
        onScaleData(scaleData, result);
    }

    protected void onScaleData(byte[] scaleData, ScanResult result) {
        decodeReading(scaleData, 7, scaleData[5] & 0xFF, scaleData[6] & 0xFF, result);
    }

    /**
     * Decodes the reading block at offset and reports it with the versions the scale advertises.
     */
    public void decodeReading(byte[] data, int offset, int scaleVersion, int bleVersion, ScanResult result) {
        int flags = data[offset] & 0xFF;
        int flags2 = data[offset + 1] & 0xFF;
        int unit = data[offset + 2] & 0xFF;
        int decimals = data[offset + 3] & 0xFF;
        boolean tenth = data[offset + 4] == 1;
        int steps = ((data[offset + 5] & 0xFF) << 8) | (data[offset + 6] & 0xFF);
        int overtime = ((data[offset + 7] & 0xFF) << 8) | (data[offset + 8] & 0xFF);
        int unitMask = data[offset + 9] & 0xFF;

        boolean negative = (flags & 0x02) != 0;
        double weight = tenth ? steps / 10.0 : steps;
        if (negative) {
            weight = -weight;
        }
        ArrayList<Integer> units = new ArrayList<>();
        for (int bit = 1; bit <= 16; bit <<= 1) {
            if ((unitMask & bit) != 0) {
                units.add(bit);
            }
        }

        ScaleInfo scaleInfo = new ScaleInfo();
        scaleInfo.setScaleCategory(bleScale.getScaleCategory());
        scaleInfo.setScaleUnit(unit);
        RealScaleInfoManager.getInstance().onScaleInfo(scaleInfo);

        callback.getFoodScaleData((flags & 0x08) != 0, negative, (flags & 0x04) != 0, weight, scaleVersion,
                (flags & 0x01) != 0, result, tenth ? 0.1 : 1.0, (flags & 0x10) != 0, (flags & 0x20) != 0,
                (flags & 0x40) != 0, units, overtime, decimals, (flags & 0x80) != 0, (flags2 & 0x01) != 0, bleVersion);
    }
}
