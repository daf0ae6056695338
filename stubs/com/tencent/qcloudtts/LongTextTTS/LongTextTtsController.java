// Stand-in for the Tencent Cloud TTS SDK (com.tencent.qcloudtts.LongTextTTS.LongTextTtsController).
// The speech cloud can't be had: startTts splits the text into sentences and reports them on a
// worker thread the way the SDK's player does: onTTSPlayStart, onTTSPlayProgress per sentence
// (onTTSPlayNext between them), then onTTSPlayEnd, or onTTSPlayStop when stop() came first.
package com.tencent.qcloudtts.LongTextTTS;

import android.content.Context;

import com.tencent.qcloudtts.callback.QCloudPlayerCallback;
import com.tencent.qcloudtts.callback.TtsExceptionHandler;
import com.tencent.qcloudtts.exception.TtsException;
import com.tencent.qcloudtts.exception.TtsNotInitializedException;

import java.util.ArrayList;
import java.util.List;

public class LongTextTtsController {
    private boolean initialized;
    private int voiceSpeed;
    private int voiceType;
    private int voiceLanguage;
    private long projectId;
    private volatile Thread worker;

    public void init(Context context, Long appId, String secretId, String secretKey) {
        initialized = context != null && appId != null && secretId != null && secretKey != null;
    }

    public void setVoiceSpeed(int speed) {
        voiceSpeed = speed;
    }

    public void setVoiceType(int type) {
        voiceType = type;
    }

    public void setVoiceLanguage(int language) {
        voiceLanguage = language;
    }

    public void setProjectId(long id) {
        projectId = id;
    }

    public synchronized void startTts(String text, TtsExceptionHandler handler, QCloudPlayerCallback callback)
            throws TtsNotInitializedException {
        if (!initialized) throw new TtsNotInitializedException("init() was not called");
        if (text == null || text.isEmpty()) {
            handler.onRequestException(new TtsException("text is empty"));
            return;
        }
        final List<String> sentences = split(text);
        Thread t = new Thread(() -> {
            callback.onTTSPlayStart();
            for (int i = 0; i < sentences.size(); i++) {
                if (worker != Thread.currentThread()) {
                    callback.onTTSPlayStop();
                    return;
                }
                if (i > 0) callback.onTTSPlayNext();
                callback.onTTSPlayProgress(sentences.get(i), i);
            }
            callback.onTTSPlayEnd();
        }, "qcloud-tts");
        worker = t;
        t.start();
    }

    public synchronized void stop() {
        worker = null;
    }

    private static List<String> split(String text) {
        List<String> list = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            if ("。！？.!?".indexOf(text.charAt(i)) >= 0) {
                list.add(text.substring(start, i + 1));
                start = i + 1;
            }
        }
        if (start < text.length()) list.add(text.substring(start));
        return list;
    }
}
