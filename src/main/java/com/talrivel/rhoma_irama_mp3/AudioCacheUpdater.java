package com.talrivel.rhoma_irama_mp3;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Action SET_DOWNLOADED: records the url KEY as downloaded at PATH in the cache file
 * AUDIO_CACHE_FILENAME, which is not the one AudioCacheService has open, and saves that file.
 */
public class AudioCacheUpdater extends AudioCacheSaver {
    private static final String BROADCAST = "com.talrivel.rhoma_irama_mp3.AudioCacheUpdater.broadcast.";
    private static final String EXTRA = "com.talrivel.rhoma_irama_mp3.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String url = intent.getStringExtra(EXTRA + "KEY");
        try {
            // the map in memory, else the one in the file, else a new one
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) {
                try {
                    cacheMap = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            cacheMap.setPath(url, intent.getStringExtra(EXTRA + "PATH"));
            cacheMap.setDownloaded(url, true);
            cacheMap.setState(url, CacheItem.State.DOWNLOADED);
            cacheMap.save(this, filename);
            FileDownloader.reply(this, new Intent(BROADCAST + "SAVED"), intent);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            FileDownloader.reply(this, new Intent(BROADCAST + "ERROR"), intent);
        }
    }
}
