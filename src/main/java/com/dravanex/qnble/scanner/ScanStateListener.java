/*
 * Callback pair that a scanner calls when scanning starts and when it stops.
 */
package com.dravanex.qnble.scanner;

/**
 * 扫描状态监听
 */
public interface ScanStateListener {
    void onScanStart();

    void onScanStop();
}
