/*
 * Runs Bluetooth LE scans through the platform scanner of API 21 and up, and hands each result to
 * the library's own ScanCallback. Starting converts the ScanFilterManager filters, starts a
 * low-latency scan with leScanCallback and notifies the inherited stateListener. Stopping ends
 * that registration, clears scanCallback and notifies the listener again. Results reach the caller
 * through runnables posted to the inherited handler.
 */
package com.dravanex.qnble.scanner;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;

import com.dravanex.qnble.utils.QNLogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * LollipopScanManager  5.0以上
 *
 *
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class LollipopScanManager extends ScanManager {
    private ScanCallback scanCallback;
    /**
     * One callback instance is kept for the object's lifetime because stopScan must receive the
     * same callback object that startScan registered.
     */
    private android.bluetooth.le.ScanCallback leScanCallback = new android.bluetooth.le.ScanCallback() {

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onScanResult(int callbackType, final android.bluetooth.le.ScanResult result) {
            final ScanRecord scanRecord = ScanRecord.parseFromBytes(result.getScanRecord().getBytes());

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked inside the runnable rather than before posting, because a stop can
                    // clear the field after a result was already queued.
                    if (scanCallback != null) {
                        scanCallback.onScan(new ScanResult(result.getDevice(), scanRecord, result.getRssi()));
                    }
                }
            });

        }

    };


    public LollipopScanManager(Context context) {
        super(context);
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void internalStartScan(ScanCallback scanCallback, boolean isCache) {
        this.scanCallback = scanCallback;
        List<ScanFilter> filters = ScanFilterManager.getInstance().getFilters();
        List<android.bluetooth.le.ScanFilter> newFilters = new ArrayList<>();
        if (filters != null && !filters.isEmpty()) {
            for (ScanFilter filter : filters) {
                newFilters.add(ScanFilterConverter.convert(filter));
            }
        }
        bluetoothAdapter.getBluetoothLeScanner().startScan(newFilters, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), leScanCallback);
        QNLogUtils.logAndWrite("LollipopScanManager", "internalStartScan");
        // Read into a local once so the null check and the call see the same listener.
        ScanStateListener scanStateListener = stateListener;
        if (scanStateListener != null) {
            scanStateListener.onScanStart();
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    void internalStopScan() {
        QNLogUtils.logAndWrite("LollipopScanManager", "internalStopScan");
        if (bluetoothAdapter != null && bluetoothAdapter.getBluetoothLeScanner() != null && leScanCallback != null) {
            bluetoothAdapter.getBluetoothLeScanner().stopScan(leScanCallback);
        }
        // Cleared after stopping so any runnable still waiting on the handler finds null and drops
        // its result.
        this.scanCallback = null;
        ScanStateListener scanStateListener = stateListener;
        if (scanStateListener != null) {
            scanStateListener.onScanStop();
        }
    }

}
