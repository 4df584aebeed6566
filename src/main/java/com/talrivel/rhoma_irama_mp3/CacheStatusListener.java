package com.talrivel.rhoma_irama_mp3;

/**
 * Implemented by what follows the state of the cache's entries.
 */
public interface CacheStatusListener {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.State status);
    }
}
