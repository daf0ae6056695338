// Stand-in for the Alibaba NUI speech SDK (com.alibaba.idst.nui.NativeNui). The speech cloud
// can't be had: startTts "synthesises" the text on its own thread as 16-bit mono PCM (a short
// tone per character at the sample_rate set) and reports it the way the engine does:
// TTS_EVENT_START, the audio in chunks through onTtsDataCallback, then TTS_EVENT_END
// (TTS_EVENT_CANCEL when cancelled first).
package com.alibaba.idst.nui;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class NativeNui {
    private static final NativeNui INSTANCE = new NativeNui();
    private static final int CHUNK = 3200;

    private INativeTtsCallback callback;
    private final Map<String, String> params = new HashMap<>();
    private volatile Thread worker;

    public static NativeNui GetInstance() {
        return INSTANCE;
    }

    public synchronized int tts_initialize(INativeTtsCallback callback, String ticket, Constants.LogLevel level, boolean saveLog) {
        JSONObject json;
        try {
            json = JSON.parseObject(ticket);
        } catch (Exception e) {
            return 140001;
        }
        if (json == null || json.getString("workspace") == null || json.getString("url") == null) {
            return 140001;
        }
        this.callback = callback;
        params.clear();
        return 0;
    }

    public synchronized int setparamTts(String name, String value) {
        if (callback == null) return 140002;
        params.put(name, value);
        return 0;
    }

    public synchronized int startTts(String priority, String taskId, String text) {
        final INativeTtsCallback cb = callback;
        if (cb == null) return 140002;
        if (text == null || text.isEmpty()) return 140003;
        final int rate = params.containsKey("sample_rate") ? Integer.parseInt(params.get("sample_rate")) : 16000;
        Thread t = new Thread(() -> {
            cb.onTtsEventCallback(INativeTtsCallback.TtsEvent.TTS_EVENT_START, taskId, 0);
            byte[] pcm = synthesize(text, rate);
            for (int off = 0; off < pcm.length; off += CHUNK) {
                if (worker != Thread.currentThread()) {
                    cb.onTtsEventCallback(INativeTtsCallback.TtsEvent.TTS_EVENT_CANCEL, taskId, 0);
                    return;
                }
                int len = Math.min(CHUNK, pcm.length - off);
                byte[] chunk = new byte[len];
                System.arraycopy(pcm, off, chunk, 0, len);
                cb.onTtsDataCallback(text, text.length(), chunk);
            }
            cb.onTtsEventCallback(INativeTtsCallback.TtsEvent.TTS_EVENT_END, taskId, 0);
        }, "nui-tts");
        worker = t;
        t.start();
        return 0;
    }

    public synchronized int cancelTts(String taskId) {
        worker = null;
        return 0;
    }

    public synchronized int tts_release() {
        worker = null;
        callback = null;
        return 0;
    }

    /** 80 ms of a tone per character, the pitch following the character's code. */
    private static byte[] synthesize(String text, int rate) {
        int perChar = rate * 80 / 1000;
        byte[] pcm = new byte[text.length() * perChar * 2];
        int i = 0;
        for (int c = 0; c < text.length(); c++) {
            double freq = 200 + text.charAt(c) % 400;
            for (int s = 0; s < perChar; s++) {
                short v = (short) (Math.sin(2 * Math.PI * freq * s / rate) * 8000);
                pcm[i++] = (byte) v;
                pcm[i++] = (byte) (v >> 8);
            }
        }
        return pcm;
    }
}
