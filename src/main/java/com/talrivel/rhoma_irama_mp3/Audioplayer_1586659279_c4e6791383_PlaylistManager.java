/*
 * Runs playlist load, expand, save and cancel requests on a background worker queue, one intent at
 * a time. Each step records a PlaylistStatus both in a field and in private SharedPreferences, so
 * other components can poll it through the static getStatus helpers. Each outcome is reported as a
 * local broadcast. A successful load or expand replaces the static currentPlaylist, which later
 * expand and save requests work on, so a load or a setCurrentPlaylist call must come first. Cancel
 * requests are caught in onStartCommand on the main thread, where they flag the running loader or
 * expander so the worker sees it when that step returns.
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

public class Audioplayer_1586659279_c4e6791383_PlaylistManager extends IntentService {

	/**
	 * Shared across service instances and callers: load and expand set it, and expand and save
	 * read it.
	 */
	private static Playlist currentPlaylist;
	
	static final String ACTION_LOAD = "com.exampledev.rhoma_irama_mp3.Audioplayer_1586659279_c4e6791383.PlaylistManager.action.LOAD";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.exampledev.rhoma_irama_mp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.exampledev.rhoma_irama_mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_FILENAME = "com.exampledev.rhoma_irama_mp3.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = "com.exampledev.rhoma_irama_mp3.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.exampledev.rhoma_irama_mp3.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.exampledev.rhoma_irama_mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.exampledev.rhoma_irama_mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = "com.exampledev.rhoma_irama_mp3.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.exampledev.rhoma_irama_mp3.PlaylistManager.extra.STATUS";
	static final String ACTION_SAVE = "com.exampledev.rhoma_irama_mp3.Audioplayer_1586659279_c4e6791383.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.exampledev.rhoma_irama_mp3.Audioplayer_1586659279_c4e6791383.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.exampledev.rhoma_irama_mp3.Audioplayer_1586659279_c4e6791383.PlaylistManager.action.EXPAND";
	static final String BROADCAST_ERROR = "com.exampledev.rhoma_irama_mp3.Audioplayer_1586659279_c4e6791383.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.exampledev.rhoma_irama_mp3.Audioplayer_1586659279_c4e6791383.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.exampledev.rhoma_irama_mp3.Audioplayer_1586659279_c4e6791383.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.exampledev.rhoma_irama_mp3.Audioplayer_1586659279_c4e6791383.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.exampledev.rhoma_irama_mp3.Audioplayer_1586659279_c4e6791383.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * Name of the private preferences file that holds the last status under the key STATUS.
	 */
	private static final String statusPrefName = "com.exampledev.rhoma_irama_mp3.Audioplayer_1586659279_c4e6791383.PlaylistManager";
	private static final String STATUS = "STATUS";
	/**
	 * Mirrors the stored status; broadcastError and the not-loaded broadcast read it, so setStatus
	 * must run before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
	 * hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set by onStartCommand on a cancel request; checked after a load and before an expansion
	 * starts.
	 */
	private volatile boolean cancelled;

	/**
	 * Matches the start of the action and broadcast names above, but not the start of the extra
	 * names.
	 */
	public static String getPrefix() {
		return "com.exampledev.rhoma_irama_mp3.Audioplayer_1586659279_c4e6791383.PlaylistManager.";
	}
	
	public Audioplayer_1586659279_c4e6791383_PlaylistManager(){
		super(Audioplayer_1586659279_c4e6791383_PlaylistManager.class.getSimpleName());
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the stored file is used
	 * however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1586659279_c4e6791383_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the data is stale, missing, unreadable or cancelled, and sets a matching
	 * status for each case. A cancelled, unfailed load sets no status, so LOADING stays in place
	 * for onHandleIntent to replace.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus errorStatus = null;
			try {
				long started = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Age of the stored data: with started 10000 and timestamp 4000 the age is
					// 6000, which is STALE under a maxAgeMillis of 5000; a negative age, from a
					// timestamp after started, is stale too.
					long millis = started - loader.timestamp;
					if ((maxAgeMillis > 0)
							&& ((millis < 0L) || (millis > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service hears of the new playlist before onHandleIntent sends
						// the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.isFailed()) {
					errorStatus = PlaylistStatus.ERROR_LOADING;
				}
			} catch (FileNotFoundException fnf) {
				// A missing file gets its own NOT_FOUND status rather than ERROR_LOADING.
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			if (errorStatus != null) {
				setStatus(errorStatus);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the stored status, so it works from any component with a context, even while this
	 * service is not running; it gives UNKNOWN if nothing was ever stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(statusPrefName, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1586659279_c4e6791383_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING with
	 * an error broadcast; an IOException ends the same way after its stack trace is printed.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref(STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void saveStatusPref(String prefKey, PlaylistStatus status) {
		SharedPreferences pref = getSharedPreferences(statusPrefName, Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(prefKey, status.name());
				// commit writes synchronously, so a getStatus call that runs after this returns
				// sees the new value.
				editor.commit();
			}
		}
	}
	
	
	/**
	 * Carries the current status name, so callers set the failure status first; filename and
	 * playlist id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Each of these checks reads the stored status afresh through getStatus.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * The broadcast manager must exist before any intent is handled, since every outcome is
	 * reported through it.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A pending or running load is marked cancelled unless the status is SAVING, so an unfinished
	 * write is not flagged; a pending or running expansion is always cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one queued intent at a time, in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the age limit is 86400000 ms, which is 24 hours;
				// createLoadIntent always sends 0.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation beats a result: even a loaded playlist is dropped,
					// currentPlaylist stays as it was, and CANCELLED_LOADING is broadcast.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent selfIntent = new Intent();
							selfIntent
									.setAction(BROADCAST_PLAYLIST_LOADED);
							selfIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast goes out, so
							// receivers can read it through getCurrentPlaylist.
							currentPlaylist = playlist;
							selfIntent.putExtra(EXTRA_FILENAME, filename);
							selfIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(selfIntent);
						}
					} else {
						// Stale, missing and unreadable loads land here, and the status extra
						// tells receivers which of these it was.
						Intent selfIntent = new Intent();
						selfIntent
								.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						selfIntent.addCategory(Intent.CATEGORY_DEFAULT);
						selfIntent.putExtra(EXTRA_STATUS, status.name());
						selfIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(selfIntent);
						return;
					}
				} else {
					// An absent or empty filename fails at once, without creating a loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion builds on whatever playlist the last load, expansion or
				// setCurrentPlaylist call left behind.
				Playlist basePlaylist = currentPlaylist;
				if (basePlaylist != null) {
					String titlePlaylistId = basePlaylist.id;

					Playlist expandedPlaylist = null;

					int filesResId, titlesResId, descriptionsResId, trackTypesResId;
					filesResId = titlesResId = descriptionsResId = trackTypesResId = 0;

					String filename = null;
					boolean saveAfterExpanding = false;

					// Each resource id that is absent from the intent defaults to 0.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion needs the flag set and a filename other than the
					// empty string.
					saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived earlier stops the expansion before any resources are
					// read.
					if (cancelled) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if (basePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(
									basePlaylist.id, basePlaylist.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res
										.getStringArray(titlesResId);
								String[] descriptions = res
										.getStringArray(descriptionsResId);
								String[] trackTypes = res
										.getStringArray(trackTypesResId);
								// The id and title go to the constructor; the other metadata is
								// copied from the base playlist.
								expander.description = basePlaylist.description;
								expander.genre = basePlaylist.genre;
								expander.author = basePlaylist.author;
								expander.image = basePlaylist.image;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel during the build is checked before the result, so a built playlist
					// is dropped if the expander was cancelled.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, titlePlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent selfIntent = new Intent();
							selfIntent
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							selfIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// As with a load, the static playlist is replaced before the expanded
							// broadcast goes out.
							currentPlaylist = expandedPlaylist;
							selfIntent.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(selfIntent);
						}
						// The save runs only after the expanded broadcast and reports its own
						// SAVED or ERROR_SAVING outcome.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						// fail
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, titlePlaylistId);
					}
				} else {
					// With no current playlist there is nothing to expand, and the error broadcast
					// carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the static current playlist, whichever request produced it.
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a load or expansion
	 * already in progress on the worker.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {  
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf leads to onDestroy, which cancels once more; the cancel intent itself still
			// goes to the queue, where onHandleIntent does nothing with it.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
