/*
 * Bean describing one Bluetooth device for the page. BluetoothManager's scan callback fills name,
 * deviceId and rssi, and does not set advertisData or advertisServiceUUIDs.
 */
package com.dravanex.qnble.bean;

/**
 * 页面上的蓝牙设备（搜索结果 / 已连接设备）
 */
public class DeviceBean {
    private String name;
    /**
     * BluetoothManager stores the MAC address here and uses the same value as the key of its
     * device map.
     */
    private String deviceId;
    /**
     * Taken from one scan result; BluetoothManager replaces the whole bean on each new result for
     * the same MAC.
     */
    private int rssi;
    private String advertisData;
    /**
     * The getter returns this same array, not a copy.
     */
    private String[] advertisServiceUUIDs;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public String getAdvertisData() {
        return advertisData;
    }

    public void setAdvertisData(String advertisData) {
        this.advertisData = advertisData;
    }

    public String[] getAdvertisServiceUUIDs() {
        return advertisServiceUUIDs;
    }

    public void setAdvertisServiceUUIDs(String[] advertisServiceUUIDs) {
        this.advertisServiceUUIDs = advertisServiceUUIDs;
    }
}
