// Stand-in for the Huawei HMS ML TTS SDK (com.huawei.hms.mlsdk.tts.MLTtsError): a code and a message.
package com.huawei.hms.mlsdk.tts;

public class MLTtsError {
    private final int code;
    private final String message;

    public MLTtsError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
