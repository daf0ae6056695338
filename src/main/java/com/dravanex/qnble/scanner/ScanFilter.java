/*
 * Immutable set of scan conditions (name, address, service UUID) fixed at construction.
 * ScanFilterConverter skips null fields, so a filter with only an address matches that device
 * under any name or service. Equality and hashing use all three fields, so equal filters can be
 * found in lists or sets.
 */
package com.dravanex.qnble.scanner;

import android.os.ParcelUuid;

/**
 * 扫描过滤条件，由 ScanFilterConverter 转成系统的 android.bluetooth.le.ScanFilter。
 * 为 null 的条件不参与过滤。
 */
public class ScanFilter {
    private String deviceName;
    private String deviceAddress;
    private ParcelUuid serviceUuid;

    public ScanFilter(String deviceName, String deviceAddress, ParcelUuid serviceUuid) {
        this.deviceName = deviceName;
        this.deviceAddress = deviceAddress;
        this.serviceUuid = serviceUuid;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public ParcelUuid getServiceUuid() {
        return serviceUuid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ScanFilter)) return false;
        ScanFilter other = (ScanFilter) o;
        // Two filters are equal only when name, address and UUID all match pairwise.
        return ObjectUtils.equalsNullSafe(deviceName, other.deviceName)
                && ObjectUtils.equalsNullSafe(deviceAddress, other.deviceAddress)
                && ObjectUtils.equalsNullSafe(serviceUuid, other.serviceUuid);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal filters share a hash.
        return ObjectUtils.hash(deviceName, deviceAddress, serviceUuid);
    }

    @Override
    public String toString() {
        return "ScanFilter [deviceName=" + ObjectUtils.toStringOrNull(deviceName) + ", deviceAddress="
                + ObjectUtils.toStringOrNull(deviceAddress) + ", serviceUuid=" + ObjectUtils.toStringOrNull(serviceUuid) + "]";
    }
}
