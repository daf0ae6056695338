package com.dravanex.scale.decoder;

import com.dravanex.qnble.scanner.ScanResult;

/**
 * Decodes the advertising record of a kitchen scale (layout in BroadcastFoodietDecoderImpl).
 */
public interface FoodietMeaureDecoder {
    void decodeData(byte[] data, ScanResult result);
}
