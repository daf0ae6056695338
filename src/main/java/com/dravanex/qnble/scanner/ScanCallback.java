package com.dravanex.qnble.scanner;

/**
 * 扫描结果回调，在 ScanManager 的 handler 所在线程（主线程）中调用
 */
public interface ScanCallback {
    void onScan(ScanResult scanResult);
}
