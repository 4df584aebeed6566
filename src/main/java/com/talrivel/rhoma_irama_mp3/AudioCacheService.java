/*
 * Tracks audio files by URL in a cache map that can be saved to and loaded from named cache files,
 * and drives downloads into that cache. Downloads, saves, loads and updates run in separate
 * services and report back as local broadcasts. Four inner receivers turn those reports into state
 * changes and into this service's own broadcasts. The receivers share several fields with the
 * public methods: the current map and file name, the save and load in flight, a load deferred
 * until a save ends, the set of pending URLs, and a foreground counter. A load asked for while a
 * save runs waits for that save's result, and each started download holds the foreground
 * notification until its result arrives.
 */
package com.talrivel.rhoma_irama_mp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Used both as a started service, driven by onStartCommand actions, and as a bound service whose
 * public methods clients call directly through the binder.
 */
public class AudioCacheService extends Service implements CacheStatusListener {
    /**
     * Counts downloads started by startDownload whose result has not yet been handled. Every
     * result handler lowers it and clamps it at 0. On reaching 0 the handler saves if anything
     * changed and drops the foreground notification.
     */
    private int foregroundCount;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the cache file whose save is in flight, or "" when none. Saver results for any other
     * name are ignored, and a non-empty value defers cache loads into pendingFilename.
     */
    private String savingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the cache file whose regular load is in flight, or "" when none. loadFile uses it to
     * skip a second request for the same name.
     */
    private String loadingFilename;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Set in onCreate. Every broadcast this service sends or receives goes through it, so all of
     * them stay inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Each call adds one to foregroundCount and reposts under the same notification id, so several
     * downloads share one notification instead of stacking them.
     */
    private void startForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any receiver is registered or any broadcast is sent, since both go
        // through this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. The id "audio_cache" must match the
        // channel id used in getNotificationBuilder, or the foreground notification has no channel
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String description = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache", description,
                    NotificationManager.IMPORTANCE_LOW);
            // Low importance, hidden on the lock screen, no badge, lights or vibration: the
            // download notification is meant to stay quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer already builds a map. It is rebuilt only when it is null or the
        // shared EMPTY map, and either way it gets the status listener so later changes mark the
        // cache as changed and are broadcast.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
        }
        cacheMap.statusListener = statusListener;
        // Each receiver is created and registered only while its field is null. onDestroy
        // unregisters it and nulls the field, so registration and unregistration stay paired.
        if (downloaderReceiver == null) {
            // Covers the five downloader outcomes that FileDownloaderReceiver handles:
            // downloading, progress, downloaded, cancelled and error.
            IntentFilter intentFilter = new IntentFilter("com.talrivel.rhoma_irama_mp3.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.talrivel.rhoma_irama_mp3.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.talrivel.rhoma_irama_mp3.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.talrivel.rhoma_irama_mp3.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.talrivel.rhoma_irama_mp3.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }
        if (saverReceiver == null) {
            IntentFilter saverIntentFilter = new IntentFilter("com.talrivel.rhoma_irama_mp3.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.talrivel.rhoma_irama_mp3.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.talrivel.rhoma_irama_mp3.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
                // Registration starts with no save in flight, so no stale name can defer loads.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderIntentFilter = new IntentFilter("com.talrivel.rhoma_irama_mp3.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.talrivel.rhoma_irama_mp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("com.talrivel.rhoma_irama_mp3.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.talrivel.rhoma_irama_mp3.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.talrivel.rhoma_irama_mp3.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.talrivel.rhoma_irama_mp3.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.talrivel.rhoma_irama_mp3.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    /**
     * Handles the three outcomes of a save. Each is accepted only for the name held in
     * savingFilename. It then clears that name and starts any load that was deferred while the
     * save ran.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.talrivel.rhoma_irama_mp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A result for a save that has since been replaced by one for another name, or one
                // with no name, is dropped.
                if (filename == null || !filename.equals(savingFilename)) return;
                // The time the save started is recorded, so a status change made while it ran
                // still counts as unsaved.
                lastSavedTime = saveStartedTime;
                broadcastSaved(filename);
                savingFilename = "";
                // Starts the load that onStartCommand stored because this save was still running.
                if (pendingFilename != null && pendingFilename.length() > 0) {
                    loadFile(pendingFilename);
                    pendingFilename = "";
                }
            }
            else if ("com.talrivel.rhoma_irama_mp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || !filename.equals(savingFilename)) return;
                broadcastCancelled(filename);
                savingFilename = "";
                if (pendingFilename != null && pendingFilename.length() > 0) {
                    loadFile(pendingFilename);
                    pendingFilename = "";
                }
            }
            else if ("com.talrivel.rhoma_irama_mp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || !filename.equals(savingFilename)) return;
                // Clients get a generic error with an empty file extra. Like a cancel, an error
                // does not advance lastSavedTime.
                broadcastError();
                savingFilename = "";
                if (pendingFilename != null && pendingFilename.length() > 0) {
                    loadFile(pendingFilename);
                    pendingFilename = "";
                }
            }
        }
    }

    /**
     * Handles two kinds of load. A regular load, started by loadFile, is matched against
     * currentFilename and loadingFilename. A merge load, started by loadAndMerge, carries the
     * merge-and-delete flag and is handled through mergeAndDelete and the not-found mark.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.talrivel.rhoma_irama_mp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    // A merge load needs no name match. mergeAndDelete returns false for the
                    // current file or when no map is registered under the name, and then nothing
                    // is broadcast.
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        if (mergeAndDelete(filename)) {
                            // Counted as a change, so the merged entries are written on the next
                            // saveIfChanged.
                            lastChangedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFilename)) {
                        selectCache(filename, true);
                        if (filename.equals(pendingFilename)) pendingFilename = "";
                        lastChangedTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                    else if (filename.equals(loadingFilename)) loadingFilename = "";
                }
            }
            else if ("com.talrivel.rhoma_irama_mp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.talrivel.rhoma_irama_mp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.talrivel.rhoma_irama_mp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the updater started from FileDownloaderReceiver when a download belonged to another
     * cache file. The updater intent carries copies of the downloader's extras, which is why the
     * autoplay flag and pending intent can be read here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.talrivel.rhoma_irama_mp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("com.talrivel.rhoma_irama_mp3.extra.KEY");
                if (url != null && url.length() > 0) {
                    String path = intent.getStringExtra("com.talrivel.rhoma_irama_mp3.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    // Autoplay fires on a successful save whether or not this service still tracks
                    // the URL.
                    if (autoPlay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // the autoplay target is gone; nothing to start
                            }
                        }
                    }
                    // Only a URL this service still tracks as pending frees a foreground slot.
                    // Otherwise clients just get the downloaded broadcast.
                    if (isPending(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(url, path);
                        // Same release step as in FileDownloaderReceiver: the count is clamped at
                        // 0, and at 0 the cache is saved if changed and the notification is
                        // removed.
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else broadcastDownloaded(url, path);
                }
            }
            else if ("com.talrivel.rhoma_irama_mp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.talrivel.rhoma_irama_mp3.extra.KEY");
                // A cancel or error for an untracked URL changes nothing. For a tracked one the
                // foreground slot is freed, and no client broadcast is sent.
                if (url == null || url.length() <= 0 || !isPending(url)) return;
                if (pendingDownloads != null) {
                    pendingDownloads.remove(url);
                    if (pendingDownloads.isEmpty()) pendingDownloads = null;
                }
                foregroundCount--;
                if (foregroundCount <= 0) {
                    foregroundCount = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
            else if ("com.talrivel.rhoma_irama_mp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.talrivel.rhoma_irama_mp3.extra.KEY");
                if (url == null || url.length() <= 0 || !isPending(url)) return;
                if (pendingDownloads != null) {
                    pendingDownloads.remove(url);
                    if (pendingDownloads.isEmpty()) pendingDownloads = null;
                }
                foregroundCount--;
                if (foregroundCount <= 0) {
                    foregroundCount = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Unregisters the receivers, then saves if changed, and only then releases the map. saveCache
     * does nothing for a null map, so saving after cacheMap is nulled would lose the last changes.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // saveCache also registers the map in the static registry under its name, so the map stays
        // reachable there after this service drops its own reference.
        saveIfChanged();
        if (cacheMap != null) {
            // The map can outlive this instance in the static registry. Clearing its listeners
            // keeps its later changes from calling back into a destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM do nothing beyond getting the service
     * created. START_NOT_STICKY means the system does not restart the service on its own after
     * killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // nothing to do for this action
        }
        else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty or absent name falls back to the current file. If both are empty, saveCache
            // ignores the request.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // With ONLY_IF_CHANGED set, the save is skipped unless a status change happened after
            // the last completed save began.
            if (!onlyIfChanged || hasChangesSinceSave()) saveCurrentCache(filename);
        }
        else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // While a save runs, the load is only remembered, and a later request overwrites an
            // earlier one. Example: saving "a", then loads "b" and "c" are asked for; only "c" is
            // loaded once the save for "a" reports.
            if (savingFilename != null && savingFilename.length() > 0) pendingFilename = filename;
            else loadFile(filename);
        }
        else if (action.equals(ACTION_SET_ITEM)) {
            // nothing to do for this action
        }
        else if (action.equals(ACTION_DOWNLOAD)) {
            // The URL to fetch, with overwrite, autoplay and an optional pending intent fired when
            // the file is ready; all are passed on to startDownload.
            String url = intent.getStringExtra("com.talrivel.rhoma_irama_mp3.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            startDownload(url, overwrite, autoplay, pendingIntent);
        }
        else if (action.equals(ACTION_DELETE)) {
            String url = intent.getStringExtra("com.talrivel.rhoma_irama_mp3.extra.FROM_URI");
            // Removes the cached file for the URL, if any; see deleteCachedFile.
            this.deleteCachedFile(url);
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this instance, so clients call the public methods
        // directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, not onBind, when clients bind again
        // after all have unbound.
        return true;
    }

    /**
     * Does nothing when there is no map.
     */
    public final void setState(String url, CacheItem.State status) {
        if (cacheMap != null) {
            cacheMap.setState(url, status);
        }
    }

    /**
     * Sends the state as its enum name, together with the item's URL, under ACTION_STATUS_CHANGE.
     * statusListener calls this for every change reported by the map.
     */
    private void broadcastStatus(String url, CacheItem.State status) {
        Intent intent = new Intent();
        intent.setAction(ACTION_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, url);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by broadcastStatus, with EXTRA_FILE holding the URL and EXTRA_STATUS the state name.
     */
    public static final String ACTION_STATUS_CHANGE = "com.talrivel.rhoma_irama_mp3.AudioCache.broadcast.STATUS_CHANGE";
    public static final String EXTRA_FILE = "com.talrivel.rhoma_irama_mp3.extra.FILE";
    public static final String EXTRA_STATUS = "com.talrivel.rhoma_irama_mp3.extra.STATUS";

    /**
     * Actions accepted by onStartCommand.
     */
    public static final String ACTION_DOWNLOAD = "com.talrivel.rhoma_irama_mp3.AudioCache.action.DOWNLOAD";
    public static final String ACTION_SET_ITEM = "com.talrivel.rhoma_irama_mp3.AudioCache.action.SET_ITEM";
    public static final String ACTION_SAVE_CACHE = "com.talrivel.rhoma_irama_mp3.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.talrivel.rhoma_irama_mp3.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_START = "com.talrivel.rhoma_irama_mp3.AudioCache.action.START";
    public static final String ACTION_DELETE = "com.talrivel.rhoma_irama_mp3.AudioCache.action.DELETE";

    /**
     * Actions of the broadcasts this service sends to its clients.
     */
    public static final String ACTION_SAVED = "com.talrivel.rhoma_irama_mp3.AudioCache.broadcast.SAVED";
    public static final String ACTION_DOWNLOADING = "com.talrivel.rhoma_irama_mp3.AudioCache.broadcast.DOWNLOADING";
    public static final String ACTION_DOWNLOADED = "com.talrivel.rhoma_irama_mp3.AudioCache.broadcast.DOWNLOADED";
    public static final String ACTION_DELETED = "com.talrivel.rhoma_irama_mp3.AudioCache.broadcast.DELETED";
    public static final String ACTION_ALREADY_IN_CACHE = "com.talrivel.rhoma_irama_mp3.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String ACTION_CANCELLED = "com.talrivel.rhoma_irama_mp3.AudioCache.broadcast.CANCELLED";
    public static final String ACTION_ERROR = "com.talrivel.rhoma_irama_mp3.AudioCache.broadcast.ERROR";
    public static final String ACTION_LOADED = "com.talrivel.rhoma_irama_mp3.AudioCache.broadcast.LOADED";

    /**
     * Extras read from incoming intents and written to broadcasts and service intents.
     */
    public static final String EXTRA_OVERWRITE = "com.talrivel.rhoma_irama_mp3.extra.OVERWRITE";
    public static final String EXTRA_FILENAME = "com.talrivel.rhoma_irama_mp3.extra.FILENAME";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.talrivel.rhoma_irama_mp3.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_AUTOPLAY = "com.talrivel.rhoma_irama_mp3.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.talrivel.rhoma_irama_mp3.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_ERROR_MESSAGE = "com.talrivel.rhoma_irama_mp3.extra.ERROR_MESSAGE";
    public static final String EXTRA_MERGE_AND_DELETE = "com.talrivel.rhoma_irama_mp3.extra.MERGE_AND_DELETE";

    /**
     * Static registry of cache maps keyed by cache file name, shared across instances of this
     * service. saveCache and switchTo put maps here, and selectCache and mergeAndDelete read them.
     * It is created on the first put as a ConcurrentHashMap and stays null until then.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps = null;
    /**
     * Load deferred because a save was running. The save receiver starts it when the save reports,
     * and loadFile clears it.
     */
    private String pendingFilename = "";
    /**
     * Time of the last status change or load. Compared with lastSavedTime to decide whether a save
     * is needed.
     */
    private long lastChangedTime;
    /**
     * Start time of the last save that reported success, copied from saveStartedTime.
     */
    private long lastSavedTime;
    /**
     * Set when a save starts. A change made after this counts as unsaved even if the save
     * succeeds.
     */
    private long saveStartedTime;
    /**
     * URLs whose download this service is waiting on. Set back to null whenever it becomes empty,
     * so every user checks for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * An empty or null name is ignored, and a null map removes the entry for that name.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (audioCacheMaps == null) audioCacheMaps = new ConcurrentHashMap<>();
            if (audioCacheMaps != null) {
                if (cacheMap != null) audioCacheMaps.put(filename, cacheMap);
                else audioCacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty name, an unknown name or a registry that was never created.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap cacheMap = null;
        if (filename != null && filename.length() > 0 && audioCacheMaps != null) {
            cacheMap = audioCacheMaps.get(filename);
        }
        return cacheMap;
    }

    /**
     * Writes "notfound_" plus the file name as a boolean in a private preferences file named after
     * this class. apply writes it asynchronously. Only markedAsNotFound reads the flag.
     */
    private static void markNotFound(final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    String key = "notfound_" + filename;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns false for an empty name or a name that was never marked.
     */
    private static boolean markedAsNotFound(final Context context, final String filename) {
        boolean notFound = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                String key = "notfound_" + filename;
                notFound = sharedPreferences.getBoolean(key, false);
            }
        }
        return notFound;
    }

    /**
     * Size passed to every map this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Reports a file the map deleted on its own: a DELETED broadcast on success, otherwise an
     * error naming the path.
     */
    private AudioCacheMap.EvictionListener deleteListener = new AudioCacheMap.EvictionListener() {
        @Override
        public final void onFileDeleted(String url, String path, boolean success) {
            if (success) broadcastDeleted(url, path);
            else broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Starting map for a new instance; onCreate may replace it and always attaches the status
     * listener.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    /**
     * When set, receives each status change after it has been broadcast.
     */
    private StatusListener callback;
    /**
     * Name of the cache file the current map belongs to, or "" when none is selected.
     */
    private String currentFilename = "";

    /**
     * Registers the map under the name, then starts the saver as a foreground service with only
     * the name in the intent, so the map is left in the static registry under that name.
     */
    private void saveCache(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null) {
            // A second save for the name already in flight is dropped. A different name replaces
            // savingFilename, so results from the earlier save are then ignored.
            if (!filename.equals(savingFilename)) {
                Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                AudioCacheService.putCacheMap(filename, cacheMap);
                saveIntent.putExtra(EXTRA_FILENAME, filename);
                savingFilename = filename;
                saveStartedTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }

    private void saveCurrentCache(String filename) {
        saveCache(filename, cacheMap);
    }

    /**
     * Makes filename the current cache. With no registered map it starts from a new empty map,
     * registers it and starts a load; the old in-memory entries are not carried over. With a
     * registered map it attaches this service's listeners and adopts it, first merging the current
     * map into it when load is true and the two differ.
     */
    private void selectCache(String filename, boolean load) {
        AudioCacheMap loadedMap = AudioCacheService.getCacheMap(filename);
        if (loadedMap == null) {
            this.cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cacheMap.statusListener = statusListener;
            AudioCacheService.putCacheMap(filename, cacheMap);
            loadFile(filename);
        }
        else {
            loadedMap.deleteListener = deleteListener;
            loadedMap.statusListener = statusListener;
            if (load && cacheMap != null && loadedMap != cacheMap) {
                loadedMap.merge(cacheMap);
            }
            this.cacheMap = loadedMap;
        }
        currentFilename = filename;
    }

    /**
     * Folds another cache file into the current one: the loaded map takes in the current entries
     * and becomes current under currentFilename. The other file is then deleted in the background,
     * marked not found and removed from the registry. Returns true only when that name differs
     * from currentFilename and has a registered map.
     */
    private boolean mergeAndDelete(final String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
            AudioCacheMap loadedMap = AudioCacheService.getCacheMap(filename);
            if (loadedMap != null) {
                if (loadedMap != null) {
                    loadedMap.deleteListener = deleteListener;
                    loadedMap.statusListener = statusListener;
                    if (loadedMap != cacheMap && cacheMap != null) {
                        loadedMap.merge(cacheMap);
                    }
                    cacheMap = loadedMap;
                    AudioCacheService.putCacheMap(currentFilename, cacheMap);
                }
                // getFileStreamPath resolves the name in the app's private files directory. The
                // delete result is not used.
                final File file = getFileStreamPath(filename);
                final String filePath = file.getAbsolutePath();
                if (file.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onComplete(boolean success) {
                        }
                    });
                    task.execute(filePath);
                }
                AudioCacheService.markNotFound(this, filename);
                if (filename != null && filename.length() > 0 && audioCacheMaps != null) {
                    audioCacheMaps.remove(filename);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Saves to the current file only after a change. With no current file, saveCache does nothing.
     */
    private void saveIfChanged() {
        if (hasChangesSinceSave()) {
            saveCache(currentFilename, cacheMap);
        }
    }

    /**
     * Strictly later only. Example: a change at 1000 ms and a save that started at 1000 ms count
     * as saved, while a change at 1001 ms does not.
     */
    private boolean hasChangesSinceSave() {
        return lastChangedTime > lastSavedTime;
    }

    /**
     * The set is created lazily and never holds a URL twice, so adding one that is already pending
     * changes nothing.
     */
    private void addPendingDownload(String url) {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(url);
    }

    /**
     * Returns "" when there is no map.
     */
    public final String getCacheDirectory() {
        String cachePath = "";
        if (cacheMap != null) cachePath = cacheMap.getDirectory();
        return cachePath;
    }

    /**
     * Built once and reused, so progress updates change the same notification instead of building
     * a new one each time.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // file name part of a path, accepting both separators
    private static String baseName(String s) {
        if (s == null) return "";
        // A backslash is searched for only when there is no forward slash. Example: "music/a.mp3"
        // gives "a.mp3" and "C:\x\y.mp3" gives "y.mp3", while a name with neither separator comes
        // back unchanged.
        int i = s.lastIndexOf('/');
        if (i < 0) i = s.lastIndexOf('\\');
        if (i >= 0) s = s.substring(i + 1);
        return s;
    }

    /**
     * Starts a regular load unless the same name is already loading. A different name replaces
     * loadingFilename, so the earlier load's results then match nothing. The loader runs as a
     * plain started service, not in the foreground.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra(EXTRA_FILENAME, filename);
                loadingFilename = filename;
                startService(loadIntent);
                // A load that was deferred for this name has now started, so the deferral is
                // dropped.
                if (filename.equals(pendingFilename)) pendingFilename = "";
            }
        }
    }

    /**
     * filename must be non-null. Switching to the current file does nothing. If another file is
     * current, its map is registered and saved, and the new file is selected without merging. If
     * none is current, the unnamed in-memory entries are merged into the new file's map.
     */
    public final void switchTo(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) return;
                if (currentFilename != null && currentFilename.length() > 0) {
                    AudioCacheService.putCacheMap(currentFilename, cacheMap);
                    saveCurrentCache(currentFilename);
                }
                else {
                    selectCache(filename, true);
                    return;
                }
            }
            selectCache(filename, false);
        }
    }

    /**
     * Asks the loader for another cache file in merge mode. Names marked not found and the current
     * file are skipped. loadingFilename is not touched, so a regular load can run at the same
     * time. The result arrives in AudioCacheLoaderReceiver and goes through mergeAndDelete.
     */
    public final void loadAndMerge(String filename) {
        if (filename.length() > 0) {
            boolean notFound = AudioCacheService.markedAsNotFound(this, filename);
            if (!notFound && !filename.equals(this.currentFilename)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra(EXTRA_FILENAME, filename);
                loadIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(loadIntent);
            }
        }
    }

    /**
     * Tells clients a save has finished. Only AudioCacheSaverReceiver calls it, after its file
     * name check.
     */
    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error without a message; the file extra is always empty.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error with a readable message, used for failed deletes, naming the item's URL.
     */
    final void broadcastErrorMessage(String url, String message) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, url);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The downloaded, deleted, already-in-cache and downloading broadcasts all carry the source
     * URL and the local path under the same two extras.
     */
    final void broadcastDownloaded(String url, String destinationPath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talrivel.rhoma_irama_mp3.extra.FROM_URI", url);
        intent.putExtra("com.talrivel.rhoma_irama_mp3.extra.TO_PATH", destinationPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String url, String destinationPath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talrivel.rhoma_irama_mp3.extra.FROM_URI", url);
        intent.putExtra("com.talrivel.rhoma_irama_mp3.extra.TO_PATH", destinationPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastAlreadyInCache(String url, String destinationPath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talrivel.rhoma_irama_mp3.extra.FROM_URI", url);
        intent.putExtra("com.talrivel.rhoma_irama_mp3.extra.TO_PATH", destinationPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * False for a null URL or when nothing is pending.
     */
    final boolean isPending(String url) {
        return (pendingDownloads != null && url != null && pendingDownloads.contains(url));
    }

    final void broadcastDownloading(String url, String destinationPath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talrivel.rhoma_irama_mp3.extra.FROM_URI", url);
        intent.putExtra("com.talrivel.rhoma_irama_mp3.extra.TO_PATH", destinationPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Plain download: no overwrite, no autoplay.
     */
    public final boolean downloadFile(String url) {
        return startDownload(url, false, false, null);
    }

    /**
     * Returns true when the URL is already pending, when it is cached and its file exists, or when
     * a download was started. Returns false with no map, an empty URL or no connectivity. With
     * overwrite set the cache check is skipped, and a cached entry whose file has gone missing is
     * downloaded again.
     */
    public final boolean startDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayPendingIntent) {
        if (isPending(url)) return true;
        if (cacheMap != null && url != null && url.length() > 0) {
            if (!overwrite && cacheMap.isCached(url)) {
                String destinationPath = cacheMap.getPath(url);
                File destinationFile = new File(destinationPath);
                if (destinationFile.exists()) {
                    // A cached file is marked READY and reported as already in cache; no download
                    // starts and foregroundCount is unchanged.
                    cacheMap.setState(url, CacheItem.State.READY);
                    broadcastAlreadyInCache(url, destinationPath);
                    return true;
                }
            }
            // Checked after the cache lookup, so cached files are still served offline.
            if (!ConnectivityUtil.isAvailable()) return false;
            cacheMap.setState(url, CacheItem.State.QUEUED);
            File downloadDir = new File(cacheMap.getDirectory());
            // Creates the download directory and any missing parents before the destination path
            // is made.
            downloadDir.mkdirs();
            // The new path is stored in the map first, and the intent then reads it back from
            // there.
            final String destinationPath = cacheMap.createPath(url);
            cacheMap.setPath(url, destinationPath);
            Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
            downloadIntent.putExtra("com.talrivel.rhoma_irama_mp3.extra.FROM_URI", url);
            downloadIntent.putExtra("com.talrivel.rhoma_irama_mp3.extra.TO_PATH", cacheMap.getPath(url));
            downloadIntent.putExtra("com.talrivel.rhoma_irama_mp3.extra.ACCEPT_HEADER", "audio/*");
            downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
            // The current cache file name goes with the download, so FileDownloaderReceiver can
            // tell whether a result belongs to this cache or another one.
            downloadIntent.putExtra("com.talrivel.rhoma_irama_mp3.extra.AUDIO_CACHE_FILENAME", currentFilename);
            downloadIntent.putExtra("com.talrivel.rhoma_irama_mp3.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayPendingIntent != null) {
                downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayPendingIntent);
            }
            downloadIntent.putExtra(EXTRA_OVERWRITE, false);
            // text/html is passed to the downloader in its list of unacceptable MIME types.
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            downloadIntent.putStringArrayListExtra("com.talrivel.rhoma_irama_mp3.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            // Only a download that starts adds one to foregroundCount; its result lowers it again.
            startForegroundNotification(getNotificationBuilder().setContentText("").build());
            startService(downloadIntent);
            // Marked pending after the downloader has been started, so its results release the
            // foreground slot taken just before.
            addPendingDownload(url);
            return true;
        }
        return false;
    }

    /**
     * Returns true whenever the URL is cached, even if its path is empty and nothing is deleted.
     * Deletion of an existing file runs in the background: on success the item is marked not
     * downloaded and READY and DELETED is broadcast, on failure an error is sent. A file already
     * missing only updates the item, with no broadcast.
     */
    public final boolean deleteCachedFile(String url) {
        if (cacheMap != null && url != null && url.length() > 0) {
            if (cacheMap.isCached(url)) {
                final String filename = cacheMap.getPath(url);
                if (filename != null && filename.length() > 0) {
                    File file = new File(filename);
                    if (file.exists()) {
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onComplete(boolean success) {
                                if (success) {
                                    cacheMap.setDownloaded(url, false);
                                    cacheMap.setState(url, CacheItem.State.READY);
                                    broadcastDeleted(url, filename);
                                }
                                else broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, filename));
                            }
                        });
                        task.execute(filename);
                    }
                    else {
                        cacheMap.setDownloaded(url, false);
                        cacheMap.setState(url, CacheItem.State.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Only a QUEUED or DOWNLOADING item gets a cancel request. The downloader's reply arrives in
     * FileDownloaderReceiver as a CANCELLED broadcast.
     */
    public final void cancelDownload(String url) {
        if (cacheMap != null && url != null && url.length() > 0) {
            CacheItem.State itemStatus = cacheMap.getState(url);
            if (itemStatus == CacheItem.State.QUEUED || itemStatus == CacheItem.State.DOWNLOADING) {
                Intent intent = new Intent("com.talrivel.rhoma_irama_mp3.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.talrivel.rhoma_irama_mp3.extra.FROM_URI", url);
                intent.putExtra("com.talrivel.rhoma_irama_mp3.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.talrivel.rhoma_irama_mp3.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * With no map, an empty item is returned instead of null.
     */
    public final CacheItem getItem(String url) {
        if (AudioCacheService.this.cacheMap != null)
            return AudioCacheService.this.cacheMap.getItem(url);
        else return CacheItem.empty();
    }

    public final void setProgressWithState(String url, int progress, CacheItem.State status) {
        if (AudioCacheService.this.cacheMap != null)
            AudioCacheService.this.cacheMap.setProgressAndState(url, progress, status);
    }

    public final void setProgress(String url, int progress) {
        if (AudioCacheService.this.cacheMap != null)
            AudioCacheService.this.cacheMap.setProgress(url, progress);
    }

    public final boolean isInCache(String url) {
        if (AudioCacheService.this.cacheMap != null)
            return AudioCacheService.this.cacheMap.isCached(url);
        else return false;
    }

    /**
     * Unlike isInCache, this asks the map's contains, not its isCached.
     */
    public final boolean isDownloaded(String url) {
        if (AudioCacheService.this.cacheMap != null)
            return AudioCacheService.this.cacheMap.contains(url);
        return false;
    }

    public final void setFlag(String url, boolean isSet) {
        if (AudioCacheService.this.cacheMap != null)
            AudioCacheService.this.cacheMap.setDownloaded(url, isSet);
    }

    /**
     * Returns "" when there is no map.
     */
    public final String getFilePath(String url) {
        if (AudioCacheService.this.cacheMap != null) return AudioCacheService.this.cacheMap.getPath(url);
        return "";
    }

    public final String getFileName(String url) {
        if (AudioCacheService.this.cacheMap != null) return AudioCacheService.this.cacheMap.getFileName(url);
        return "";
    }

    /**
     * Handles downloader results. A result applies to the current map when it names the current
     * cache file or the URL is already in the map. A finished download for another cache file is
     * also handed to AudioCacheUpdater so it is recorded in that file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.talrivel.rhoma_irama_mp3.extra.AUDIO_CACHE_FILENAME");
            final boolean isForCurrentCache = audioCacheFilename != null && audioCacheFilename.equals(currentFilename);
            if ("com.talrivel.rhoma_irama_mp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.talrivel.rhoma_irama_mp3.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    // A DOWNLOADING report also marks the URL pending, so its later result is
                    // counted against the foreground slot.
                    if (isForCurrentCache || cacheMap.contains(url)) {
                        final String destinationPath = intent.getStringExtra("com.talrivel.rhoma_irama_mp3.extra.TO_PATH");
                        cacheMap.setState(url, CacheItem.State.DOWNLOADING);
                        addPendingDownload(url);
                        broadcastDownloading(url, destinationPath);
                    }
                }
            }
            else if ("com.talrivel.rhoma_irama_mp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.talrivel.rhoma_irama_mp3.extra.FROM_URI");
                if (url == null || url.length() <= 0) return;
                if (isForCurrentCache || cacheMap.contains(url)) {
                    boolean isPending = false;
                    final String destinationPath = intent.getStringExtra("com.talrivel.rhoma_irama_mp3.extra.TO_PATH");
                    cacheMap.setDownloaded(url, true);
                    cacheMap.setState(url, CacheItem.State.DOWNLOADED);
                    // The autoplay pending intent is fired after the item is marked downloaded; if
                    // its target is gone nothing is started.
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // the autoplay target is gone; nothing to start
                            }
                        }
                    }
                    // Results for the current cache count as pending even when untracked; the
                    // clamp at 0 keeps the counter from going negative.
                    if (isForCurrentCache || isPending(url)) isPending = true;
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(url);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    broadcastDownloaded(url, destinationPath);
                    if (isPending) {
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                if (!isForCurrentCache) { // download belongs to another cache file, record it there
                    final String destinationPath = intent.getStringExtra("com.talrivel.rhoma_irama_mp3.extra.TO_PATH");
                    if (audioCacheFilename != null && audioCacheFilename.length() > 0) {
                        if (url != null && url.length() > 0) {
                            if (destinationPath != null && destinationPath.length() > 0) {
                                // The updater gets every extra the downloader sent, plus the cache
                                // file name, the URL as key and the path. Its outcome comes back
                                // to AudioCacheUpdaterReceiver.
                                Intent updateIntent = new Intent("com.talrivel.rhoma_irama_mp3.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                if (intent != null) updateIntent.putExtras(intent.getExtras());
                                updateIntent.putExtra("com.talrivel.rhoma_irama_mp3.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                                updateIntent.putExtra("com.talrivel.rhoma_irama_mp3.extra.KEY", url);
                                updateIntent.putExtra("com.talrivel.rhoma_irama_mp3.extra.PATH", destinationPath);
                                ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                            }
                        }
                    }
                }
            }
            else if ("com.talrivel.rhoma_irama_mp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.talrivel.rhoma_irama_mp3.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isForCurrentCache || cacheMap.contains(url)) {
                        // Byte counts default to 0 when absent and are cast to int for the bar.
                        // Example: 5000000 of 10000000 bytes shows the bar half full.
                        long downloaded = intent.getLongExtra("com.talrivel.rhoma_irama_mp3.extra.PROGRESS_BYTES", 0);
                        long contentLength = intent.getLongExtra("com.talrivel.rhoma_irama_mp3.extra.TOTAL_BYTES", 0);
                        final String destinationPath = intent.getStringExtra("com.talrivel.rhoma_irama_mp3.extra.TO_PATH");
                        final String title = destinationPath != null ? baseName(destinationPath) : "";
                        Notification notification = getNotificationBuilder()
                                .setContentText(title)
                                .setProgress((int) contentLength, (int) downloaded, false)
                                .build();
                        // Same id as the foreground notification, so progress replaces that
                        // notification's content.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.talrivel.rhoma_irama_mp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.talrivel.rhoma_irama_mp3.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isForCurrentCache || cacheMap.contains(url)) {
                        boolean isPending = false;
                        // A cancel marks the item CANCELLED and frees its foreground slot, without
                        // a client broadcast.
                        cacheMap.setState(url, CacheItem.State.CANCELLED);
                        if (isForCurrentCache || isPending(url)) isPending = true;
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        if (isPending) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.talrivel.rhoma_irama_mp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.talrivel.rhoma_irama_mp3.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isForCurrentCache || cacheMap.contains(url)) {
                        cacheMap.setState(url, CacheItem.State.ERROR);
                        final String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        // A downloader message is passed on without a file extra; without one, the
                        // generic error is sent instead.
                        if (error != null && error.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(ACTION_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_ERROR_MESSAGE, error);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        }
                        else broadcastError();

                        boolean isPending = false;
                        if (isForCurrentCache || isPending(url)) isPending = true;
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        if (isPending) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Every status change in the map updates lastChangedTime, which hasChangesSinceSave reads,
     * then is broadcast and passed to callback if one is set.
     */
    private CacheStatusListener.StatusListener statusListener = new CacheStatusListener.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.State status) {
            lastChangedTime = System.currentTimeMillis();
            broadcastStatus(key, status);
            if (callback != null) {
                callback.onStatusChanged(key, status);
            }
        }
    };
}
