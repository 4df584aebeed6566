package com.talrivel.rhoma_irama_mp3;

/**
 * The audio cache's entry for one url: where its file is, how far its download got and whether
 * the file is complete.
 */
public class CacheItem {
    public enum State { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public State state = State.READY;
    public int progress;
    public boolean downloaded;

    /**
     * A detached entry for a url that the cache does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
