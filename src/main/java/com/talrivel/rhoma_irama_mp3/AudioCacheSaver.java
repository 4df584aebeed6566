package com.talrivel.rhoma_irama_mp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Writes the cache map registered under EXTRA_FILENAME to the app's private file of that name.
 * It is started as a foreground service, so it shows a notification while it works.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.talrivel.rhoma_irama_mp3.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    AudioCacheSaver(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // "audio_cache" is the channel that AudioCacheService creates.
        startForeground(R.id.audio_cache_file_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(getString(R.string.app_name))
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        try {
            if (cacheMap == null) throw new IOException("No cache map for " + filename);
            cacheMap.save(this, filename);
            FileDownloader.reply(this, new Intent(BROADCAST + "SAVED"), intent);
        } catch (IOException e) {
            e.printStackTrace();
            FileDownloader.reply(this, new Intent(BROADCAST + "ERROR"), intent);
        }
    }
}
