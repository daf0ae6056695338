/*
 * Builds the platform's android.bluetooth.le.ScanFilter from a library ScanFilter, copying each
 * condition only when it is non-null.
 */
package com.dravanex.qnble.scanner;

import android.annotation.TargetApi;
import android.os.Build;

/**
 * ScanFilter 转换为系统的 android.bluetooth.le.ScanFilter
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class ScanFilterConverter {

    static android.bluetooth.le.ScanFilter convert(ScanFilter filter) {
        android.bluetooth.le.ScanFilter.Builder builder = new android.bluetooth.le.ScanFilter.Builder();
        // Builder conditions that are left unset stay unconstrained, so a filter with all three
        // fields null matches every result.
        if (filter.getDeviceName() != null) {
            builder.setDeviceName(filter.getDeviceName());
        }
        if (filter.getDeviceAddress() != null) {
            builder.setDeviceAddress(filter.getDeviceAddress());
        }
        if (filter.getServiceUuid() != null) {
            builder.setServiceUuid(filter.getServiceUuid());
        }
        return builder.build();
    }
}
