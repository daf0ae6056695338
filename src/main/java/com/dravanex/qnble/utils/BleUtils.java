/*
 * Static helpers that decide whether Bluetooth scanning can run (adapter on, location switch on,
 * the right runtime permissions for the Android version and target SDK) and convert between bytes
 * and hex text. hasBlePermission branches on isRunOnAndroid12Mode: in that mode it needs both the
 * scan and the connect permissions, and otherwise either location permission is enough.
 */
package com.dravanex.qnble.utils;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

/**
 * 蓝牙相关的状态与权限判断
 */
public class BleUtils {

    public static BluetoothAdapter getBluetoothAdapter(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Returns null when the device has no Bluetooth service, so callers must check for null.
        return manager == null ? null : manager.getAdapter();
    }

    /**
     * 蓝牙是否已开启
     */
    public static boolean isEnable(Context context) {
        BluetoothAdapter adapter = getBluetoothAdapter(context);
        return adapter != null && adapter.isEnabled();
    }

    /**
     * 定位服务（开关）是否已打开
     */
    public static boolean isLocationOpen(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return false;
        }
        // From Android 9 one system switch is queried; older versions count location as on when
        // either the GPS or the network provider is enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return locationManager.isLocationEnabled();
        }
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * 是否有扫描所需的定位权限
     */
    public static boolean hasLocationPermission(Context context) {
        // Before Android 6 permissions are granted at install, so there is nothing to check at
        // runtime.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)
                || isGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * 是否有蓝牙权限：Android 12 模式下为扫描与连接权限，之前为定位权限
     */
    public static boolean hasBlePermission(Context context) {
        if (isRunOnAndroid12Mode(context)) {
            return isGranted(context, Manifest.permission.BLUETOOTH_SCAN)
                    && isGranted(context, Manifest.permission.BLUETOOTH_CONNECT);
        }
        return hasLocationPermission(context);
    }

    /**
     * 系统为 Android 12 及以上，且应用的 targetSdkVersion 也在 31 及以上
     */
    public static boolean isRunOnAndroid12Mode(Context context) {
        // Both conditions are needed: an app that targets below 31 still uses the
        // location-permission model even on Android 12.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.S;
    }

    /**
     * 字节数组转大写十六进制字符串，无分隔符
     */
    public static String bytesToHexStr(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xFF turns a signed byte such as -1 into 255, which prints as "FF"
            // rather than a negative number; for example {0x0A, -1} gives "0AFF".
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * 十六进制字符串转字节数组，忽略空格；长度为奇数或含非十六进制字符时返回 null
     */
    public static byte[] hexStrToBytes(String hex) {
        if (hex == null) {
            return null;
        }
        // Only spaces are removed, so "0A FF" parses to {0x0A, -1}. Any other separator, such as
        // ':', makes Character.digit return -1, and the method then returns null.
        String s = hex.replace(" ", "");
        if (s.length() % 2 != 0) {
            return null;
        }
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            // Each output byte comes from two characters: for "AF", high 10 and low 15 give
            // (10<<4)|15 = 175, which is stored as the byte -81.
            int high = Character.digit(s.charAt(i * 2), 16);
            int low = Character.digit(s.charAt(i * 2 + 1), 16);
            if (high < 0 || low < 0) {
                return null;
            }
            out[i] = (byte) ((high << 4) | low);
        }
        return out;
    }

    private static boolean isGranted(Context context, String permission) {
        // Checks against this process's own pid and uid, so the answer is the app's own grant.
        return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }
}
