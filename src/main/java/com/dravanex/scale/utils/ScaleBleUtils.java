package com.dravanex.scale.utils;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.constant.ScaleType;

import java.util.Locale;

/**
 * Reads the kitchen-scale fields of an advertising record (layout in BroadcastFoodietDecoderImpl).
 */
public class ScaleBleUtils {

    /** Company id of the scale's manufacturer-specific data. */
    public static final int COMPANY_ID = 0xFFFF;
    /** Length of the scale's manufacturer-specific data, company id and checksum included. */
    public static final int SCALE_DATA_LENGTH = 18;

    /**
     * The scale category of the record (101, 123, 125), or SCALE_ERROR_COMPANY when the record is
     * not a valid kitchen-scale record.
     */
    public static int checkScaleType(ScanResult result) {
        byte[] data = getScaleData(result);
        return data == null ? ScaleType.SCALE_ERROR_COMPANY : data[2] & 0xFF;
    }

    /**
     * The internal model as four hex digits (e.g. "0A01"), empty when the record is not a valid
     * kitchen-scale record.
     */
    public static String decodeInternalModel(ScanResult result) {
        byte[] data = getScaleData(result);
        return data == null ? "" : String.format(Locale.US, "%04X", ((data[3] & 0xFF) << 8) | (data[4] & 0xFF));
    }

    /**
     * The scale's manufacturer-specific data of the result when its length and checksum are
     * right, else null.
     */
    public static byte[] getScaleData(ScanResult result) {
        if (result == null || result.getScanRecord() == null) {
            return null;
        }
        byte[] data = findManufacturerData(result.getScanRecord().getBytes());
        if (data == null || data.length != SCALE_DATA_LENGTH || checksum(data, 2, SCALE_DATA_LENGTH - 1) != (data[SCALE_DATA_LENGTH - 1] & 0xFF)) {
            return null;
        }
        return data;
    }

    /**
     * The manufacturer-specific data (AD type 0xFF) with the scale's company id in a raw
     * advertising record, company id included; null when there is none.
     */
    public static byte[] findManufacturerData(byte[] record) {
        if (record == null) {
            return null;
        }
        int i = 0;
        while (i < record.length) {
            int len = record[i] & 0xFF;
            if (len == 0 || i + 1 + len > record.length) {
                return null;
            }
            int type = record[i + 1] & 0xFF;
            if (type == 0xFF && len >= 3 && ((record[i + 2] & 0xFF) | (record[i + 3] & 0xFF) << 8) == COMPANY_ID) {
                byte[] data = new byte[len - 1];
                System.arraycopy(record, i + 2, data, 0, len - 1);
                return data;
            }
            i += len + 1;
        }
        return null;
    }

    /** Sum of bytes from (inclusive) to end (exclusive), low 8 bits. */
    public static int checksum(byte[] data, int from, int end) {
        int sum = 0;
        for (int i = from; i < end; i++) {
            sum += data[i] & 0xFF;
        }
        return sum & 0xFF;
    }
}
