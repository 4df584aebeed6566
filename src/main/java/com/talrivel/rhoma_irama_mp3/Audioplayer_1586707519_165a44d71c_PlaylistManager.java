/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * choosing the work by the intent's action. Each step records its progress both in the status
 * field and in private shared preferences, so other components can read it through the static
 * getStatus helpers without binding to the service. Results go out as local broadcasts carrying
 * the filename and/or playlist id. The last loaded or expanded playlist is kept in a static field
 * that the expand and save actions read, so those actions only have something to work on after a
 * successful load or a setCurrentPlaylist call. A cancel intent is handled in onStartCommand,
 * where it flags the running loader or expander.
 */
package com.talrivel.rhoma_irama_mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1586707519_165a44d71c_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * ACTION_PREFIX must stay declared above the constants that concatenate it, because static
     * fields initialise in textual order and a later declaration would still be null here, giving
     * values such as "nullaction.LOAD".
     */
    static final String ACTION_PREFIX = getActionPrefix();
    static final String ACTION_LOAD = (ACTION_PREFIX + "action.LOAD");
    static final String ACTION_SAVE = (ACTION_PREFIX + "action.SAVE");
    static final String ACTION_EXPAND = (ACTION_PREFIX + "action.EXPAND");
    static final String ACTION_CANCEL = (ACTION_PREFIX + "action.CANCEL");
    /**
     * The preferences file name is the prefix without its trailing dot, since substring drops only
     * the last character.
     */
    static final String PLAYLIST_PREFS = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    public static final String PLAYLIST_LOADED = (ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
    public static final String PLAYLIST_NOT_LOADED = (ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
    public static final String PLAYLIST_EXPANDED = (ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
    static final String PLAYLIST_SAVED = (ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
    public static final String ERROR = (ACTION_PREFIX + "broadcast.ERROR");
    /**
     * Despite its name, this extra carries a PlaylistStatus name such as NOT_FOUND rather than
     * free text, both in ERROR and in PLAYLIST_NOT_LOADED broadcasts.
     */
    public static final String EXTRA_ERROR_MESSAGE = "com.talrivel.rhoma_irama_mp3.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.talrivel.rhoma_irama_mp3.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.talrivel.rhoma_irama_mp3.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.talrivel.rhoma_irama_mp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * 86,400,000 ms is 24 hours. It applies only when a load intent has no max-age extra, because
     * createLoadIntent always puts 0.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;
    static final String EXTRA_FILES_RES_ID = "com.talrivel.rhoma_irama_mp3.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.talrivel.rhoma_irama_mp3.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.talrivel.rhoma_irama_mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.talrivel.rhoma_irama_mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.talrivel.rhoma_irama_mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String KEY_STATUS = "STATUS";
    /**
     * The field is volatile because onStartCommand and onDestroy read or write this state on the
     * main thread while onHandleIntent runs on the worker thread.
     */
    volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * The field is static so the playlist outlives the service instance, which IntentService stops
     * once its queue is empty.
     */
    private static Playlist currentPlaylist;
    /**
     * The max age of 0 makes loadPlaylist accept a saved playlist however old it is.
     */
    static Intent createLoadIntent(Context paramContext, String paramString) {
        Intent localIntent = new Intent(ACTION_LOAD, null, paramContext, Audioplayer_1586707519_165a44d71c_PlaylistManager.class);
        localIntent.putExtra(EXTRA_FILENAME, paramString);
        localIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return localIntent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, is not found or throws an
     * IOException. The status records which case happened; a cancelled loader leaves it at
     * LOADING.
     */
    private Playlist loadPlaylist(String paramString, long paramLong) {
        Playlist localPlaylist = null;
        // The loader is kept in a field so onStartCommand and onDestroy can mark it cancelled
        // while load() is still running.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null)
        {
            try
            {
                long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, paramString);
                if ((!this.loader.isCancelled()) && (!this.loader.isFailed()))
                {
                    // For example, with now = 100,000 and timestamp = 40,000 the age is 60,000:
                    // that passes a max age of 86,400,000 but is STALE for a max age of 50,000. A
                    // negative age (timestamp later than now) is also rejected unless the max age
                    // is non-positive.
                    long age = currentTimeMillis - this.loader.timestamp;
                    // A non-positive maximum age accepts a saved playlist of any age.
                    if ((paramLong <= 0L) || ((age >= 0L) && (age <= paramLong)))
                    {
                        localPlaylist = this.loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist here, before onHandleIntent sends
                        // the PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(localPlaylist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (this.loader.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so this catch has to stay
                // ahead of the general one or it would not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return localPlaylist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING, and the error
     * broadcast carries whatever filename was given.
     */
    private void savePlaylist(Playlist paramPlaylist, String paramString) {
        if ((paramPlaylist == null) || (paramString == null) || ("".equals(paramString))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(paramString, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Saving replaces the loader field. onDestroy skips cancelling the loader while status is
        // SAVING, so a save in progress is not marked cancelled.
        this.loader = new Playlist.PlaylistLoader(paramPlaylist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, paramString);
            setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(paramString);
            return;
        } catch (IOException localIOException) {
            localIOException.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(paramString, null);
        }
    }
    private void sendSavedBroadcast(String paramString) {
        Intent localIntent = new Intent();
        localIntent.setAction(PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, paramString);
        this.broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * The message extra is taken from the current status, so callers must call setStatus before
     * this to report the right failure. The filename and playlist id are added only when they are
     * non-null.
     */
    private void sendErrorBroadcast(String paramString1, String paramString2) {
        Intent localIntent = new Intent();
        localIntent.setAction(ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_ERROR_MESSAGE, this.status.name());
        if (paramString1 != null) {
            localIntent.putExtra(EXTRA_FILENAME, paramString1);
        }
        if (paramString2 != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, paramString2);
        }
        this.broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * commit() writes synchronously, so a getStatus call from another component sees the new value
     * as soon as this returns.
     */
    private void setStatus(PlaylistStatus paramPlaylistStatus) {
        this.status = paramPlaylistStatus;
        saveStatus(KEY_STATUS, paramPlaylistStatus);
    }

    private void saveStatus(String paramString, PlaylistStatus paramPlaylistStatus) {
        SharedPreferences localSharedPreferences = getSharedPreferences(PLAYLIST_PREFS, Context.MODE_PRIVATE);
        if (localSharedPreferences != null) {
            SharedPreferences.Editor localEditor = localSharedPreferences.edit();
            if (localEditor != null) {
                localEditor.putString(paramString, paramPlaylistStatus.name());
                localEditor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist paramPlaylist) {
        currentPlaylist = paramPlaylist;
    }

    /**
     * The result comes from preferences rather than the instance field, so it still reports the
     * last recorded status after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper) {
        PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
        return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
    {
        PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
        return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper paramContextWrapper)
    {
        return getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper paramContextWrapper) {
        SharedPreferences sharedPreferences;
        PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
        sharedPreferences = paramContextWrapper.getSharedPreferences(PLAYLIST_PREFS, Context.MODE_PRIVATE);
        if ((sharedPreferences != null) && (sharedPreferences.contains(KEY_STATUS))) {
            localPlaylistStatus = PlaylistStatus.valueOf(sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return localPlaylistStatus;
    }

    public static String getActionPrefix() {
        return "com.talrivel.rhoma_irama_mp3.Audioplayer_1586707519_165a44d71c.PlaylistManager.";
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audioplayer_1586707519_165a44d71c_PlaylistManager() {
        super("Audioplayer_1586707519_165a44d71c_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so the sends rely on onCreate having run
        // first, which the framework does before any onStartCommand.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is flagged cancelled only while it is pending or running and no save is under
        // way. An expander in either state is cancelled as well.
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2) {
        // Cancellation is handled here, since onHandleIntent processes intents one at a time.
        if ((paramIntent != null) && (ACTION_CANCEL.equals(paramIntent.getAction()))) {
            // The flag makes an in-progress load report CANCELLED_LOADING and an expand that has
            // not yet built its expander stop early.
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still handed to super, so it is queued for onHandleIntent, where no
        // branch does any work for it.
        return super.onStartCommand(paramIntent, paramInt1, paramInt2);
    }

    @Override
    protected void onHandleIntent(Intent paramIntent) {
        if (paramIntent != null) {
            String action = paramIntent.getAction();
            String filename;
            Playlist localPlaylist;
            if (ACTION_LOAD.equals(action)) {
                // Every branch records an in-progress status before doing anything, so the
                // isLoadingOrExpanding and isSavingOrExpanding helpers see it.
                setStatus(PlaylistStatus.LOADING);
                filename = paramIntent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = paramIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename fails before a loader is created, sending
                // ERROR_LOADING.
                if ((filename == null) || ("".equals(filename)))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                localPlaylist = loadPlaylist(filename, maxAgeMillis);
                // A cancel from any of three sources (the flag, the loader state or the expander
                // state) turns the outcome into CANCELLED_LOADING, even if a playlist was loaded.
                if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
                    if (localPlaylist != null) {
                        if (localPlaylist != null) {
                            Intent localIntent1 = new Intent();
                            localIntent1.setAction(PLAYLIST_LOADED);
                            localIntent1.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast is sent, so a
                            // receiver calling getCurrentPlaylist gets the new playlist.
                            currentPlaylist = localPlaylist;
                            localIntent1.putExtra(EXTRA_FILENAME, filename);
                            localIntent1.putExtra(EXTRA_PLAYLIST_ID, localPlaylist.id);
                            this.broadcastManager.sendBroadcast(localIntent1);
                        }
                    }
                    else {

                        // The message extra tells receivers why no playlist came back, for example
                        // STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
                        Intent localIntent2 = new Intent();
                        localIntent2.setAction(PLAYLIST_NOT_LOADED);
                        localIntent2.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent2.putExtra(EXTRA_ERROR_MESSAGE, this.status.name());
                        localIntent2.putExtra(EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(localIntent2);
                    }
                else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                }
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist kept from an earlier load or setCurrentPlaylist.
                // Without one, the result is ERROR_EXPANDING with neither filename nor id in the
                // broadcast.
                localPlaylist = currentPlaylist;
                if (localPlaylist != null) {
                    String playlistId = localPlaylist.id;
                    // Each id must name a string array resource. getStringArray throws
                    // Resources.NotFoundException for one that doesn't, including the default 0.
                    int filesResId = paramIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = paramIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = paramIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = paramIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = paramIntent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs the extra set to true and a filename that is
                    // not empty. A null filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)) && (paramIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before expansion began is reported with the source
                    // playlist's id.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, localPlaylist.id);
                        return;
                    } else
                    if (localPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in a field so a cancel can reach it. It
                            // copies artist, image, album and genre from the source playlist and
                            // takes its tracks from the four parallel string arrays.
                            this.expander = new Playlist.PlaylistExpander(localPlaylist.id, localPlaylist.title);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.artist = localPlaylist.artist;
                                this.expander.image = localPlaylist.image;
                                this.expander.album = localPlaylist.album;
                                this.expander.genre = localPlaylist.genre;
                                expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // This check runs after build(), so a cancelled expansion is reported as
                    // cancelled even when a playlist came back.
                    if ((this.expander != null) && (this.expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Order: AudioService is told first, then currentPlaylist is replaced and
                        // PLAYLIST_EXPANDED is sent, then the optional save runs. A save moves the
                        // final stored status on to SAVED or ERROR_SAVING.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent localIntent3 = new Intent();
                            localIntent3.setAction(PLAYLIST_EXPANDED);
                            localIntent3.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            localIntent3.putExtra(EXTRA_PLAYLIST_ID,expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(localIntent3);
                        }
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
                return;
            }

            if (ACTION_SAVE.equals(action) ) {
                setStatus(PlaylistStatus.SAVING);
                filename = paramIntent.getStringExtra(EXTRA_FILENAME);
                // This saves whatever currentPlaylist holds. If nothing has been loaded or
                // expanded yet, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
                return;
            }
            if (ACTION_CANCEL.equals(action));
        }
    }
}
