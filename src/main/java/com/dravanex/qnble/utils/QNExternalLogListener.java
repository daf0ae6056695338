package com.dravanex.qnble.utils;

/**
 * Receives the log lines that QNLogUtils writes, so the app can store them.
 */
public interface QNExternalLogListener {
    void onExternalLog(String str);

    /**
     * Number of log files the receiver keeps.
     */
    int maxFileSave();
}
