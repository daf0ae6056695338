// Stand-in for the Tencent Cloud TTS SDK (com.tencent.qcloudtts.exception.TtsException).
package com.tencent.qcloudtts.exception;

public class TtsException extends Exception {
    public TtsException(String message) {
        super(message);
    }
}
