/*
 * Tracks whether a scan is running and wraps the version-specific start and stop hooks that
 * subclasses supply. create picks MarshmallowScanManager from API 23 up, else LollipopScanManager.
 * startScan and stopScan keep the private scanning flag in step with those hooks, so subclasses
 * never touch it.
 */
package com.dravanex.qnble.scanner;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.dravanex.qnble.utils.BleUtils;

/**
 * 扫描管理基类：按系统版本选择 LollipopScanManager / MarshmallowScanManager。
 * 扫描结果通过 handler 投递到主线程。
 */
public abstract class ScanManager {
    protected final Context context;
    protected final Handler handler;
    protected BluetoothAdapter bluetoothAdapter;
    protected volatile ScanStateListener stateListener;
    private boolean scanning;

    protected ScanManager(Context context) {
        this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
        // Bound to the main looper, so work posted on it runs on the main thread.
        this.handler = new Handler(Looper.getMainLooper());
        this.bluetoothAdapter = BleUtils.getBluetoothAdapter(this.context);
    }

    public static ScanManager create(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return new MarshmallowScanManager(context);
        }
        return new LollipopScanManager(context);
    }

    public void setStateListener(ScanStateListener stateListener) {
        this.stateListener = stateListener;
    }

    public boolean isScanning() {
        return scanning;
    }

    /**
     * 蓝牙未开启时不扫描，返回 false
     */
    public boolean startScan(ScanCallback scanCallback, boolean isCache) {
        if (!BleUtils.isEnable(context)) {
            return false;
        }
        bluetoothAdapter = BleUtils.getBluetoothAdapter(context);
        // A running scan is stopped through the hook directly, so scanning stays true across the
        // restart.
        if (scanning) {
            internalStopScan();
        }
        scanning = true;
        // The flag is set before the hook so it is already true during the start; a
        // RuntimeException clears it and is rethrown, e.g. the SecurityException that
        // BleScanService catches.
        try {
            internalStartScan(scanCallback, isCache);
        } catch (RuntimeException e) {
            scanning = false;
            throw e;
        }
        return true;
    }

    public void stopScan() {
        if (!scanning) {
            return;
        }
        scanning = false;
        internalStopScan();
    }

    public abstract void internalStartScan(ScanCallback scanCallback, boolean isCache);

    abstract void internalStopScan();
}
