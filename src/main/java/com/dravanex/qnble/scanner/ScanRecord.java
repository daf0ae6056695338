/*
 * Parses raw advertising bytes into flags, service UUIDs, manufacturer data, service data, TX
 * power and local name, and keeps the raw array too. parseFromBytes walks the length-type-data
 * fields; parseUuids and toUuid expand 2, 4 or 16 byte UUIDs, and extract copies bounded slices.
 * Any out-of-range field aborts the walk and yields a record holding only the raw bytes.
 */
package com.dravanex.qnble.scanner;

import android.os.ParcelUuid;
import android.util.SparseArray;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 广播包（advertising data + scan response）解析结果。
 * 包由若干 [长度][类型][数据] 结构组成，长度为 0 时结束。
 */
public class ScanRecord {
    private static final int DATA_TYPE_FLAGS = 0x01;
    private static final int DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL = 0x02;
    private static final int DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE = 0x03;
    private static final int DATA_TYPE_SERVICE_UUIDS_32_BIT_PARTIAL = 0x04;
    private static final int DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE = 0x05;
    private static final int DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL = 0x06;
    private static final int DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE = 0x07;
    private static final int DATA_TYPE_LOCAL_NAME_SHORT = 0x08;
    private static final int DATA_TYPE_LOCAL_NAME_COMPLETE = 0x09;
    private static final int DATA_TYPE_TX_POWER_LEVEL = 0x0A;
    private static final int DATA_TYPE_SERVICE_DATA_16_BIT = 0x16;
    private static final int DATA_TYPE_SERVICE_DATA_32_BIT = 0x20;
    private static final int DATA_TYPE_SERVICE_DATA_128_BIT = 0x21;
    private static final int DATA_TYPE_MANUFACTURER_SPECIFIC_DATA = 0xFF;

    /**
     * With BASE_UUID_MSB_LOW these form the Bluetooth base UUID; toUuid puts a short UUID into the
     * top 32 bits of its high half.
     */
    private static final long BASE_UUID_LSB = 0x800000805F9B34FBL;
    private static final long BASE_UUID_MSB_LOW = 0x1000L;

    private final int advertiseFlags;
    private final List<ParcelUuid> serviceUuids;
    private final SparseArray<byte[]> manufacturerSpecificData;
    private final Map<ParcelUuid, byte[]> serviceData;
    private final int txPowerLevel;
    private final String deviceName;
    private final byte[] bytes;

    private ScanRecord(int advertiseFlags, List<ParcelUuid> serviceUuids, SparseArray<byte[]> manufacturerSpecificData,
                       Map<ParcelUuid, byte[]> serviceData, int txPowerLevel, String deviceName, byte[] bytes) {
        this.advertiseFlags = advertiseFlags;
        this.serviceUuids = serviceUuids;
        this.manufacturerSpecificData = manufacturerSpecificData;
        this.serviceData = serviceData;
        this.txPowerLevel = txPowerLevel;
        this.deviceName = deviceName;
        this.bytes = bytes;
    }

    public int getAdvertiseFlags() {
        return advertiseFlags;
    }

    public List<ParcelUuid> getServiceUuids() {
        return serviceUuids;
    }

    public SparseArray<byte[]> getManufacturerSpecificData() {
        return manufacturerSpecificData;
    }

    public byte[] getManufacturerSpecificData(int manufacturerId) {
        return manufacturerSpecificData == null ? null : manufacturerSpecificData.get(manufacturerId);
    }

    public Map<ParcelUuid, byte[]> getServiceData() {
        return serviceData;
    }

    public byte[] getServiceData(ParcelUuid serviceDataUuid) {
        return serviceDataUuid == null || serviceData == null ? null : serviceData.get(serviceDataUuid);
    }

    public int getTxPowerLevel() {
        return txPowerLevel;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public byte[] getBytes() {
        return bytes;
    }

    /**
     * 解析广播包。格式错误时只保留原始字节。
     */
    public static ScanRecord parseFromBytes(byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }
        // Defaults of -1 flags, Integer.MIN_VALUE TX power and null name mark fields absent from
        // the packet.
        int flags = -1;
        List<ParcelUuid> uuids = new ArrayList<>();
        SparseArray<byte[]> manufacturerData = new SparseArray<>();
        Map<ParcelUuid, byte[]> serviceData = new HashMap<>();
        int txPower = Integer.MIN_VALUE;
        String name = null;
        int pos = 0;
        try {
            // Example: bytes 02 01 06 03 03 0D 18 00 give flags 6, then a 16-bit UUID list holding
            // 0x180D, then length 0 stops the walk before any trailing bytes.
            while (pos < scanRecord.length) {
                int length = scanRecord[pos++] & 0xFF;
                if (length == 0) {
                    break;
                }
                int dataLength = length - 1;
                // If the record ends right after a non-zero length byte, this read throws and the
                // catch returns the fallback record.
                int type = scanRecord[pos++] & 0xFF;
                // Rejects a field that runs past the array, e.g. length 5 with only two bytes left
                // after the type.
                if (pos + dataLength > scanRecord.length) {
                    throw new IndexOutOfBoundsException("field beyond the record");
                }
                switch (type) {
                    case DATA_TYPE_FLAGS:
                        flags = scanRecord[pos] & 0xFF;
                        break;
                    case DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL:
                    case DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE:
                        // UUIDs from all list fields, of any width, accumulate in one list.
                        parseUuids(scanRecord, pos, dataLength, 2, uuids);
                        break;
                    case DATA_TYPE_SERVICE_UUIDS_32_BIT_PARTIAL:
                    case DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE:
                        parseUuids(scanRecord, pos, dataLength, 4, uuids);
                        break;
                    case DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL:
                    case DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE:
                        parseUuids(scanRecord, pos, dataLength, 16, uuids);
                        break;
                    case DATA_TYPE_LOCAL_NAME_SHORT:
                    case DATA_TYPE_LOCAL_NAME_COMPLETE:
                        // Short and complete names share one variable, so whichever field comes
                        // last wins; the bytes are decoded with the platform default charset,
                        // UTF-8 on Android.
                        name = new String(extract(scanRecord, pos, dataLength));
                        break;
                    case DATA_TYPE_TX_POWER_LEVEL:
                        // Kept as a signed byte, so 0xF4 gives -12.
                        txPower = scanRecord[pos];
                        break;
                    case DATA_TYPE_SERVICE_DATA_16_BIT:
                    case DATA_TYPE_SERVICE_DATA_32_BIT:
                    case DATA_TYPE_SERVICE_DATA_128_BIT:
                        // Service data starts with a UUID of 2, 4 or 16 bytes chosen by type, and
                        // the rest is the payload; a field shorter than its UUID makes extract
                        // throw.
                        int uuidLength = type == DATA_TYPE_SERVICE_DATA_16_BIT ? 2 : type == DATA_TYPE_SERVICE_DATA_32_BIT ? 4 : 16;
                        ParcelUuid uuid = toUuid(extract(scanRecord, pos, uuidLength));
                        serviceData.put(uuid, extract(scanRecord, pos + uuidLength, dataLength - uuidLength));
                        break;
                    case DATA_TYPE_MANUFACTURER_SPECIFIC_DATA:
                        // 前两个字节为小端的厂商 ID
                        int manufacturerId = ((scanRecord[pos + 1] & 0xFF) << 8) | (scanRecord[pos] & 0xFF);
                        // Example: data 34 12 AA gives ID 0x1234 with payload AA; a field with
                        // under two data bytes makes extract throw and yields the fallback record.
                        manufacturerData.put(manufacturerId, extract(scanRecord, pos + 2, dataLength - 2));
                        break;
                    default:
                        break;
                }
                pos += dataLength;
            }
            // An empty UUID list is reported as null, while the manufacturer and service data maps
            // are returned even when empty.
            return new ScanRecord(flags, uuids.isEmpty() ? null : uuids, manufacturerData, serviceData, txPower, name, scanRecord);
        } catch (Exception e) {
            // Every parsed value is dropped, not just the faulty field: flags -1, TX power
            // Integer.MIN_VALUE, and the collections and name null.
            return new ScanRecord(-1, null, null, null, Integer.MIN_VALUE, null, scanRecord);
        }
    }

    private static void parseUuids(byte[] data, int pos, int dataLength, int uuidLength, List<ParcelUuid> out) {
        // Bytes that do not fill a whole UUID are ignored, e.g. 5 data bytes at width 2 give two
        // UUIDs.
        for (int i = 0; i + uuidLength <= dataLength; i += uuidLength) {
            out.add(toUuid(extract(data, pos + i, uuidLength)));
        }
    }

    /**
     * 16 / 32 位 UUID 为小端，套入蓝牙基础 UUID；128 位 UUID 也是小端存放
     */
    private static ParcelUuid toUuid(byte[] uuidBytes) {
        // A 128-bit UUID is stored fully reversed, so little-endian reads put bytes 0 to 7 in the
        // low half and 8 to 15 in the high half.
        if (uuidBytes.length == 16) {
            ByteBuffer buffer = ByteBuffer.wrap(uuidBytes).order(ByteOrder.LITTLE_ENDIAN);
            long lsb = buffer.getLong(0);
            long msb = buffer.getLong(8);
            return new ParcelUuid(new UUID(msb, lsb));
        }
        long shortUuid = 0;
        // Reads the short UUID little-endian from the last byte down; e.g. bytes 0D 18 give
        // 0x180D, which becomes 0000180d-0000-1000-8000-00805f9b34fb.
        for (int i = uuidBytes.length - 1; i >= 0; i--) {
            shortUuid = (shortUuid << 8) | (uuidBytes[i] & 0xFF);
        }
        return new ParcelUuid(new UUID((shortUuid << 32) | BASE_UUID_MSB_LOW, BASE_UUID_LSB));
    }

    private static byte[] extract(byte[] data, int start, int length) {
        if (length < 0 || start + length > data.length) {
            throw new IndexOutOfBoundsException("field beyond the record");
        }
        byte[] out = new byte[length];
        System.arraycopy(data, start, out, 0, length);
        return out;
    }
}
