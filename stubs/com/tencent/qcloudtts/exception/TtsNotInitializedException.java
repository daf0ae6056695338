// Stand-in for the Tencent Cloud TTS SDK (com.tencent.qcloudtts.exception.TtsNotInitializedException):
// thrown when synthesis is asked for before init.
package com.tencent.qcloudtts.exception;

public class TtsNotInitializedException extends TtsException {
    public TtsNotInitializedException(String message) {
        super(message);
    }
}
