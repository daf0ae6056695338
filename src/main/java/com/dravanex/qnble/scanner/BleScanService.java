/*
 * Runs one shared BLE scan for the process and reports it only as local broadcasts, never through
 * direct callbacks. startScan checks Bluetooth, then location outside Android 12 mode, before it
 * touches the shared ScanManager. Each scan ties its start and stop broadcasts to the caller's
 * scanId, while device broadcasts carry only the ScanResult. Both public methods are static and
 * synchronized, so they take turns on the single scanManager field.
 */
package com.dravanex.qnble.scanner;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.qnble.utils.QNLogUtils;

/**
 * 进程内的扫描服务：扫描结果和扫描状态以本地广播发出。
 * <ul>
 * <li>action_start_scan / action_stop_scan，extra_scan_id 为发起扫描时的 id</li>
 * <li>action_device_appear，extra_device_appear 为 {@link ScanResult}</li>
 * <li>action_scan_fail，extra_scan_fail_type：1 蓝牙未开启，2 无扫描权限，3 定位服务未开启</li>
 * </ul>
 */
public class BleScanService {
    private static final String TAG = "BleScanService";
    public static final String ACTION_START_SCAN = "action_start_scan";
    public static final String ACTION_STOP_SCAN = "action_stop_scan";
    public static final String ACTION_SCAN_FAIL = "action_scan_fail";
    public static final String ACTION_DEVICE_APPEAR = "action_device_appear";
    public static final String EXTRA_SCAN_ID = "extra_scan_id";
    public static final String EXTRA_SCAN_FAIL_TYPE = "extra_scan_fail_type";
    public static final String EXTRA_DEVICE_APPEAR = "extra_device_appear";

    public static final int FAIL_TYPE_BLUETOOTH_CLOSE = 1;
    public static final int FAIL_TYPE_NO_PERMISSION = 2;
    public static final int FAIL_TYPE_LOCATION_CLOSE = 3;

    /**
     * Created lazily by the first startScan that passes the checks; stop does nothing until then.
     */
    private static ScanManager scanManager;

    /**
     * 开始扫描，已在扫描时先停止上一次扫描。
     *
     * @param isAndroid12Mode Android 12 模式下扫描不依赖定位服务；之前的系统定位服务关闭时收不到结果
     */
    public static synchronized void startScan(Context context, final String scanId, boolean isAndroid12Mode) {
        // Falls back to the given context when no application context exists; the chosen context
        // feeds the checks, the ScanManager and the broadcast manager.
        final Context appContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
        if (!BleUtils.isEnable(appContext)) {
            sendFail(appContext, scanId, FAIL_TYPE_BLUETOOTH_CLOSE);
            return;
        }
        // Bluetooth is checked first, so with both Bluetooth and location off the receiver gets
        // type 1 only.
        if (!isAndroid12Mode && !BleUtils.isLocationOpen(appContext)) {
            sendFail(appContext, scanId, FAIL_TYPE_LOCATION_CLOSE);
            return;
        }
        // Reusing one manager and stopping its running scan keeps a single scan per process.
        if (scanManager == null) {
            scanManager = ScanManager.create(appContext);
        } else {
            scanManager.stopScan();
        }
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(appContext);
        // Replacing the listener on each call makes later start and stop broadcasts carry this
        // call's scanId.
        scanManager.setStateListener(new ScanStateListener() {
            @Override
            public void onScanStart() {
                broadcastManager.sendBroadcast(new Intent(ACTION_START_SCAN).putExtra(EXTRA_SCAN_ID, scanId));
            }

            @Override
            public void onScanStop() {
                broadcastManager.sendBroadcast(new Intent(ACTION_STOP_SCAN).putExtra(EXTRA_SCAN_ID, scanId));
            }
        });
        // A missing permission surfaces only as a SecurityException from the manager, which
        // becomes a type 2 failure broadcast instead of reaching the caller.
        try {
            scanManager.startScan(new ScanCallback() {
                @Override
                public void onScan(ScanResult scanResult) {
                    broadcastManager.sendBroadcast(new Intent(ACTION_DEVICE_APPEAR).putExtra(EXTRA_DEVICE_APPEAR, scanResult));
                }
            }, false);
        } catch (SecurityException e) {
            QNLogUtils.logAndWrite(TAG, "startScan: " + e.getMessage());
            sendFail(appContext, scanId, FAIL_TYPE_NO_PERMISSION);
        }
    }

    public static synchronized void stop(Context context) {
        if (scanManager != null) {
            scanManager.stopScan();
        }
    }

    private static void sendFail(Context context, String scanId, int type) {
        QNLogUtils.logAndWrite(TAG, "scan fail " + type);
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_SCAN_FAIL)
                .putExtra(EXTRA_SCAN_ID, scanId).putExtra(EXTRA_SCAN_FAIL_TYPE, type));
    }
}
