package com.talrivel.rhoma_irama_mp3;

import java.io.Serializable;

/**
 * One track of a playlist. Its path is a url until the track is fetched into the audio cache, then
 * the cached file.
 */
public class AudioItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public String title;
    public String path;
    public String description;
    public String trackType;

    public AudioItem(String title, String path, String description, String trackType) {
        this.title = title;
        this.path = path;
        this.description = description;
        this.trackType = trackType;
    }
}
