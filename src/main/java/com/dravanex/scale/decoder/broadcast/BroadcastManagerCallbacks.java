package com.dravanex.scale.decoder.broadcast;

/**
 * Presence reports of a dual (category 125) advertising scale.
 */
public interface BroadcastManagerCallbacks {
    /** The scale is on and advertising, nothing weighed yet. */
    void onDeviceConnected();

    /** The scale announced that it powers off. */
    void onDeviceDisconnected();
}
