package com.talrivel.rhoma_irama_mp3;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private cache file EXTRA_FILENAME and registers what it holds with
 * AudioCacheService under that name. EXTRA_MERGE_AND_DELETE goes back with the answer.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.talrivel.rhoma_irama_mp3.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String answer = "LOADED";
        try {
            AudioCacheService.putCacheMap(filename, AudioCacheMap.load(this, filename));
        } catch (FileNotFoundException e) {
            answer = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            answer = "ERROR";
        }
        FileDownloader.reply(this, new Intent(BROADCAST + answer), intent);
    }
}
