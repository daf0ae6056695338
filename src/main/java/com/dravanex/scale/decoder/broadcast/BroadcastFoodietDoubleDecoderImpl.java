package com.dravanex.scale.decoder.broadcast;

import android.content.Context;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.decoder.FoodMeasureCallback;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;

/**
 * Dual advertising scale (category 125): the readings of BroadcastFoodietDecoderImpl, plus its
 * presence (flags2 bit2) and power-off (flags2 bit3) reports. With useDoubleFunction the scale is
 * also offered as a found scale (onScanScale) for its connection function.
 */
public class BroadcastFoodietDoubleDecoderImpl extends BroadcastFoodietDecoderImpl {
    private final boolean useDoubleFunction;
    private final BroadcastManagerCallbacks managerCallbacks;

    public BroadcastFoodietDoubleDecoderImpl(Context context, BleScale bleScale, BleUser bleUser, boolean useDoubleFunction,
                                             FoodMeasureCallback callback, BroadcastManagerCallbacks managerCallbacks) {
        super(context, bleScale, bleUser, callback);
        this.useDoubleFunction = useDoubleFunction;
        this.managerCallbacks = managerCallbacks;
    }

    @Override
    protected void onScaleData(byte[] scaleData, ScanResult result) {
        if (useDoubleFunction) {
            callback.onScanScale(result);
        }
        int flags2 = scaleData[8] & 0xFF;
        if ((flags2 & 0x08) != 0) {
            managerCallbacks.onDeviceDisconnected();
            return;
        }
        if ((flags2 & 0x04) != 0) {
            managerCallbacks.onDeviceConnected();
            return;
        }
        super.onScaleData(scaleData, result);
    }
}
