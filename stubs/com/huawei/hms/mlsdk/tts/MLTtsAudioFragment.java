// Stand-in for the Huawei HMS ML TTS SDK (com.huawei.hms.mlsdk.tts.MLTtsAudioFragment): a piece
// of synthesised PCM audio.
package com.huawei.hms.mlsdk.tts;

public class MLTtsAudioFragment {
    private final byte[] audioData;
    private final int sampleRateInHz;

    public MLTtsAudioFragment(byte[] audioData, int sampleRateInHz) {
        this.audioData = audioData;
        this.sampleRateInHz = sampleRateInHz;
    }

    public byte[] getAudioData() {
        return audioData;
    }

    public int getSampleRateInHz() {
        return sampleRateInHz;
    }
}
