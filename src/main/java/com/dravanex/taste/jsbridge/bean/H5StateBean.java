/*
 * Holds four 1-or-0 flags about Bluetooth and location for the page. A new bean reports Bluetooth
 * permission as 1, because only bluetoothPermission starts at 1. The other three start at 0 and
 * stay so until set.
 */
package com.dravanex.taste.jsbridge.bean;

/**
 * Bluetooth and location state sent to the page (onBleStatusChange), each 1 or 0.
 */
public class H5StateBean {
    private int bluetoothEnable;
    private int bluetoothPermission = 1;
    private int locationPermission;
    private int locationServiceEnable;

    public int getBluetoothEnable() {
        return bluetoothEnable;
    }

    public void setBluetoothEnable(int bluetoothEnable) {
        this.bluetoothEnable = bluetoothEnable;
    }

    public int getBluetoothPermission() {
        return bluetoothPermission;
    }

    public void setBluetoothPermission(int bluetoothPermission) {
        this.bluetoothPermission = bluetoothPermission;
    }

    public int getLocationPermission() {
        return locationPermission;
    }

    public void setLocationPermission(int locationPermission) {
        this.locationPermission = locationPermission;
    }

    public int getLocationServiceEnable() {
        return locationServiceEnable;
    }

    public void setLocationServiceEnable(int locationServiceEnable) {
        this.locationServiceEnable = locationServiceEnable;
    }
}
