package com.talrivel.rhoma_irama_mp3;

/**
 * A track fetched into the audio cache: its url and the cached file's path.
 */
public class FetchResult {
    public final String url;
    public final String path;

    public FetchResult(String url, String path) {
        this.url = url;
        this.path = path;
    }
}
