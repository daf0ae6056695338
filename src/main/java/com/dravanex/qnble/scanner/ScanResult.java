/*
 * Captures one scanned device (address, names, signal strength and advertising record) so it can
 * travel between components as a Parcelable. The constructor takes the name from the advertising
 * record first and falls back to the system's cached device name. The Parcel constructor must read
 * the fields in the same order that writeToParcel writes them.
 */
package com.dravanex.qnble.scanner;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * 一次扫描到的设备。truthLocalName 为广播包里的名称（可能为空），
 * localName 在广播包没有名称时取系统缓存的设备名。
 */
public class ScanResult implements Parcelable {
    private String mac;
    private String localName;
    private String truthLocalName;
    private int rssi;
    private ScanRecord scanRecord;

    public ScanResult(BluetoothDevice device, ScanRecord scanRecord, int rssi) {
        this.mac = device.getAddress();
        this.scanRecord = scanRecord;
        this.rssi = rssi;
        // truthLocalName stays null when there is no record or the record carries no name, so
        // callers can tell an advertised name from a cached one.
        this.truthLocalName = scanRecord == null ? null : scanRecord.getDeviceName();
        this.localName = truthLocalName;
        if (TextUtils.isEmpty(localName)) {
            // On newer Android, getName can throw SecurityException when the connect permission is
            // missing; the name then becomes empty.
            try {
                localName = device.getName();
            } catch (SecurityException e) {
                localName = null;
            }
        }
        // After construction localName is never null: it is the advertised name, the cached name
        // or an empty string.
        if (localName == null) {
            localName = "";
        }
    }

    protected ScanResult(Parcel in) {
        mac = in.readString();
        localName = in.readString();
        truthLocalName = in.readString();
        rssi = in.readInt();
        // The record is rebuilt from its raw bytes, which are the last item written by
        // writeToParcel; the order is mac, localName, truthLocalName, rssi, then the record bytes.
        scanRecord = ScanRecord.parseFromBytes(in.createByteArray());
    }

    public String getMac() {
        return mac;
    }

    public String getLocalName() {
        return localName;
    }

    public String getTruthLocalName() {
        return truthLocalName;
    }

    public int getRssi() {
        return rssi;
    }

    public ScanRecord getScanRecord() {
        return scanRecord;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mac);
        dest.writeString(localName);
        dest.writeString(truthLocalName);
        dest.writeInt(rssi);
        // A missing record is written as a null byte array.
        dest.writeByteArray(scanRecord == null ? null : scanRecord.getBytes());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ScanResult> CREATOR = new Creator<ScanResult>() {
        @Override
        public ScanResult createFromParcel(Parcel in) {
            return new ScanResult(in);
        }

        @Override
        public ScanResult[] newArray(int size) {
            return new ScanResult[size];
        }
    };

    @Override
    public String toString() {
        return "ScanResult{mac='" + mac + "', localName='" + localName + "', rssi=" + rssi + "}";
    }
}
