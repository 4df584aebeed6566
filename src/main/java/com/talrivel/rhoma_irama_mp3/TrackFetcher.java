/*
 * Fetches one url into the audio cache: start registers a local receiver for the cache's answers
 * and binds AudioCacheService, and once connected the fetcher asks downloadFile. A broadcast for
 * this url that reports the file, a cancel or an error ends the fetch. finish unregisters and
 * unbinds before the listener is told, so the listener hears at most one answer.
 */
package com.talrivel.rhoma_irama_mp3;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Fetches one track into the audio cache through the bound AudioCacheService and answers once:
 * onResult with the cached file, or onFailure with -1 when the cache reports an error, -2 when the
 * download is cancelled and -3 when the cache refuses to start it.
 */
public class TrackFetcher extends BroadcastReceiver implements ServiceConnection {
    public interface FetchListener {
        void onResult(FetchResult result);

        void onFailure(String message, int code);
    }

    private static final String EXTRA_FROM_URI = "com.talrivel.rhoma_irama_mp3.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.talrivel.rhoma_irama_mp3.extra.TO_PATH";

    private final Context context;
    private final String url;
    private final FetchListener listener;
    private AudioCacheService service;

    public TrackFetcher(Context context, String url, FetchListener listener) {
        this.context = context;
        this.url = url;
        this.listener = listener;
    }

    /**
     * The receiver is registered before binding, so an answer sent as soon as downloadFile runs is
     * not missed.
     */
    public void start() {
        IntentFilter filter = new IntentFilter(AudioCacheService.ACTION_DOWNLOADED);
        filter.addAction(AudioCacheService.ACTION_ALREADY_IN_CACHE);
        filter.addAction(AudioCacheService.ACTION_STATUS_CHANGE);
        filter.addAction(AudioCacheService.ACTION_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        context.bindService(new Intent(context, AudioCacheService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The cast holds because the service hands back a ServiceBinder within this process.
        service = ((ServiceBinder<AudioCacheService>) binder).getService();
        if (!service.downloadFile(url)) {
            // Unregistering before the listener runs keeps any later broadcast from reaching this
            // fetcher.
            finish();
            listener.onFailure(context.getString(R.string.unable_to_start_download), -3);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (AudioCacheService.ACTION_DOWNLOADED.equals(action) || AudioCacheService.ACTION_ALREADY_IN_CACHE.equals(action)) {
            // Every fetcher hears every answer, so ones for other urls are ignored.
            if (url.equals(intent.getStringExtra(EXTRA_FROM_URI))) {
                finish();
                listener.onResult(new FetchResult(url, intent.getStringExtra(EXTRA_TO_PATH)));
            }
        } else if (AudioCacheService.ACTION_STATUS_CHANGE.equals(action)) {
            // Only a CANCELLED status ends the fetch; other changes such as DOWNLOADING pass.
            if (url.equals(intent.getStringExtra(AudioCacheService.EXTRA_FILE))
                    && CacheItem.State.CANCELLED.name().equals(intent.getStringExtra(AudioCacheService.EXTRA_STATUS))) {
                finish();
                listener.onFailure(null, -2);
            }
        } else if (service != null && service.getItem(url).state == CacheItem.State.ERROR) {
            finish();
            listener.onFailure(intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE), -1);
        }
    }

    private void finish() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        context.unbindService(this);
        service = null;
    }
}
