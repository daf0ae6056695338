// Stand-in for the Tencent Cloud TTS SDK (com.tencent.qcloudtts.callback.QCloudPlayerCallback):
// what the SDK's player reports.
package com.tencent.qcloudtts.callback;

public interface QCloudPlayerCallback {
    void onTTSPlayStart();

    void onTTSPlayWait();

    void onTTSPlayResume();

    void onTTSPlayStop();

    void onTTSPlayNext();

    void onTTSPlayEnd();

    void onTTSPlayProgress(String currentWord, int currentIndex);

    void onTTSPlayAudioCachePath(String path);
}
