package com.talrivel.rhoma_irama_mp3;

/**
 * Told on the main thread what a track's tags are, or null when it has none.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
