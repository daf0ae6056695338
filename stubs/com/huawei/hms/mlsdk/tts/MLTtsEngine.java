// Stand-in for the Huawei HMS ML TTS SDK (com.huawei.hms.mlsdk.tts.MLTtsEngine). The HMS speech
// cloud can't be had: speak() queues the text and a worker thread reports each task the way the
// engine with its own player does: synthesis start (5), play start (1), the range of each
// sentence with its audio, synthesis end (6), play stop (4, "isInterrupted" in the bundle).
package com.huawei.hms.mlsdk.tts;

import android.os.Bundle;
import android.util.Pair;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class MLTtsEngine {
    public static final int QUEUE_APPEND = 0;
    public static final int QUEUE_FLUSH = 1;

    private static final AtomicInteger TASK_IDS = new AtomicInteger();

    private final MLTtsConfig config;
    private final LinkedBlockingQueue<String[]> tasks = new LinkedBlockingQueue<>();
    private volatile MLTtsCallback callback;
    private volatile boolean stopped;
    private volatile boolean shutdown;
    private int playerVolume = 100;
    private Thread worker;

    public MLTtsEngine(MLTtsConfig config) {
        this.config = config;
    }

    /**
     * The volume is stored but never read, as this stub plays no audio.
     */
    public void setPlayerVolume(int volume) {
        this.playerVolume = volume;
    }

    public void setTtsCallback(MLTtsCallback callback) {
        this.callback = callback;
    }

    public synchronized String speak(String text, int mode) {
        if (shutdown) return null;
        String taskId = String.valueOf(TASK_IDS.incrementAndGet());
        if (text == null || text.isEmpty()) {
            MLTtsCallback cb = callback;
            if (cb != null) cb.onError(taskId, new MLTtsError(11301, "text is empty"));
            return taskId;
        }
        if (mode == QUEUE_FLUSH) {
            tasks.clear();
            stopped = true;
        }
        tasks.offer(new String[]{taskId, text});
        if (worker == null) {
            worker = new Thread(this::run, "ml-tts");
            worker.start();
        }
        return taskId;
    }

    public void stop() {
        tasks.clear();
        stopped = true;
    }

    public synchronized void shutdown() {
        stop();
        shutdown = true;
        if (worker != null) worker.interrupt();
    }

    private void run() {
        while (!shutdown) {
            String[] task;
            try {
                task = tasks.take();
            } catch (InterruptedException e) {
                return;
            }
            stopped = false;
            play(task[0], task[1]);
        }
    }

    private void play(String taskId, String text) {
        MLTtsCallback cb = callback;
        if (cb == null) return;
        cb.onEvent(taskId, 5, null);
        cb.onEvent(taskId, 1, null);
        int start = 0;
        boolean interrupted = false;
        while (start < text.length()) {
            if (stopped) {
                interrupted = true;
                break;
            }
            int end = nextSentenceEnd(text, start);
            cb.onRangeStart(taskId, start, end);
            // Each fragment is silence of 3200 zero bytes per character of the sentence at 16000
            // Hz, and nothing is played. The HMS engine delivers and plays synthesised speech.
            cb.onAudioAvailable(taskId, new MLTtsAudioFragment(new byte[(end - start) * 3200], 16000),
                    start, new Pair<>(start, end), new Bundle());
            start = end;
        }
        if (!interrupted) cb.onEvent(taskId, 6, null);
        Bundle bundle = new Bundle();
        bundle.putBoolean("isInterrupted", interrupted);
        cb.onEvent(taskId, 4, bundle);
    }

    private static int nextSentenceEnd(String text, int from) {
        for (int i = from; i < text.length(); i++) {
            if ("。！？.!?，,".indexOf(text.charAt(i)) >= 0) return i + 1;
        }
        return text.length();
    }
}
