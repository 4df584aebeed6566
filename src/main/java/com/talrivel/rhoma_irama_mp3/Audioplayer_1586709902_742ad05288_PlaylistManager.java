/*
 * Runs playlist work on an IntentService worker thread: loading a saved playlist file, expanding
 * the current playlist with tracks from four string-array resources, and saving it. Each step
 * records its status both in a field and in private SharedPreferences, so static helpers can query
 * it from other components, and reports outcomes as local broadcasts whose actions start with
 * BROADCAST_PREFIX. A loaded or expanded playlist becomes the static currentPlaylist, which EXPAND
 * and SAVE then act on, so a LOAD (or setCurrentPlaylist) must come before them. A CANCEL intent
 * is acted on in onStartCommand, which flags the running loader and expander and stops the
 * service.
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

public class Audioplayer_1586709902_742ad05288_PlaylistManager extends IntentService {
	/**
	 * Action strings share this prefix, which getActionPrefix exposes; with its trailing dot
	 * removed it also names the SharedPreferences file that holds the status.
	 */
	private static final String ACTION_PREFIX = "com.appmaker.rhoma_irama_mp3.Audioplayer_1586709902_742ad05288.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String BROADCAST_PREFIX = "com.appmaker.rhoma_irama_mp3.Audioplayer_1586709902_742ad05288.PlaylistManager.broadcast.";
	public static final String EXTRA_FILENAME = "com.appmaker.rhoma_irama_mp3.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.appmaker.rhoma_irama_mp3.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECONDS = "com.appmaker.rhoma_irama_mp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = "com.appmaker.rhoma_irama_mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILES_RESOURCE_ID = "com.appmaker.rhoma_irama_mp3.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RESOURCE_ID = "com.appmaker.rhoma_irama_mp3.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RESOURCE_ID = "com.appmaker.rhoma_irama_mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.appmaker.rhoma_irama_mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.appmaker.rhoma_irama_mp3.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * One day: 1000 × 60 × 60 × 24 = 86,400,000 ms, used when a LOAD intent has no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

	private LocalBroadcastManager broadcaster;

	/**
	 * Loader of the most recent load or save; volatile because onStartCommand and onDestroy on the
	 * main thread mark it cancelled while the worker thread uses it.
	 */
	private volatile Playlist.PlaylistLoader storage;

	private volatile Playlist.PlaylistExpander expander;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile boolean cancelled;

	/**
	 * Static, so the playlist outlives the service instance; it is set after a successful load or
	 * expansion and is the input to EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist = null;

	public Audioplayer_1586709902_742ad05288_PlaylistManager() {
		super("Audioplayer_1586709902_742ad05288_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader in use for saving is left alone, so destroying the service does not mark a save
		// as cancelled.
		if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning())) {
			storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent (Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// LOAD outcomes: ERROR for a null or empty name, ERROR with CANCELLED_LOADING after a
			// cancel, PLAYLIST_NOT_LOADED carrying the status loadPlaylist left (such as STALE or
			// NOT_FOUND), or PLAYLIST_LOADED.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, DEFAULT_MAX_AGE_MILLISECS);

				Playlist loadedPlaylist = null;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
					// Checked after the load returns, so a playlist read before a cancel arrived
					// is discarded and not made current.
					if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist == null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Published as current before the broadcast goes out, so receivers
							// calling getCurrentPlaylist see it.
							currentPlaylist = loadedPlaylist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local, so a concurrent setCurrentPlaylist cannot change the
				// playlist in the middle of the expansion.
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = playlist.id;
					final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
					final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
					final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
					final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename forces save off; a null filename still reads the
					// extra, and savePlaylist then reports ERROR_SAVING.
					final boolean save = !"".equals(filename)
						? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
						: false;

					Playlist savedPlaylist = null;
					// A cancel that arrived before this intent was handled skips the expansion
					// entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
						    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						    if (expander != null) {
	    						// The four arrays are passed to addTracks as parallel lists; each
	    						// resource-id extra defaults to 0 when absent.
	    						final String[] fileNames = resources.getStringArray(filesResourceId);
	    						final String[] titles = resources.getStringArray(titlesResourceId);
	    						final String[] descriptions = resources.getStringArray(descriptionsResourceId);
	    						final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
	                            // Synonyms, exclusions and the track-type flag are carried over
	                            // from the current playlist, so the expanded playlist keeps them.
	                            expander.synonyms = playlist.synonyms;
	                            expander.excludedTracks = playlist.excludedTracks;
	    						expander.excludedIndexes = playlist.excludedIndexes;
	    						expander.mayReflectTrackTypes = playlist.mayReflectTrackTypes;
	                            savedPlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
						    }
						}
					}

					// A cancel during addTracks or build is seen here through the expander, even
					// if a playlist was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (savedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast and before the optional save,
						// so a save failure does not undo the expansion.
						AudioService.onPlaylistExpanded(savedPlaylist);
						if (savedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = savedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, savedPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						if (save) {
							savePlaylist(savedPlaylist, filename);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current at the moment this intent is handled.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// IntentService runs onHandleIntent one intent at a time on a worker thread, but
		// onStartCommand runs on the main thread, so a CANCEL acts here at once instead of waiting
		// behind the running job; super still queues the intent, and onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (storage != null) {
				storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age.
	 */
	static Intent createLoadIntent (Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1586709902_742ad05288_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
		return intent;
	}

	private Playlist loadPlaylist (String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				// Taken before load, so the age is measured from when the load began.
				final long now = System.currentTimeMillis();
				storage.load(this, filename);
				if (!storage.isCancelled() && !storage.isFailed()) {
					// Example: with the default max age of 86,400,000 ms, a file stamped two hours
					// before now has age 7,200,000 and is FRESH; one stamped 25 hours ago is
					// STALE, and so is one stamped in the future, whose age is negative.
					final long ageMilliseconds = now - storage.timestamp;
					// A non-positive maximum age accepts a playlist of any age.
					if (maxAgeMilliseconds <= 0 || (ageMilliseconds >= 0 && ageMilliseconds <= maxAgeMilliseconds)) {
						playlist = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (storage.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist (Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces storage with a loader wrapping the playlist, so onDestroy and a CANCEL act
			// on this save rather than on the earlier load.
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage == null) {
				return;
			}
			try {
				storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Every status change is written through to SharedPreferences, so other components can read it
	 * with the static helpers below.
	 */
	private void setStatus (final PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}

	static PlaylistStatus readStatus (ContextWrapper callingService) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences file name is ACTION_PREFIX without its final dot; saveStatus must use
		// the same name.
		SharedPreferences sharedPreferences = callingService.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			// UNKNOWN is returned until some status has been saved.
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void saveStatus (final String name, final PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(
				ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
				Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
			if (sharedPreferencesEditor != null) {
				sharedPreferencesEditor.putString(name, status.name());
				// commit writes synchronously, so the status is stored before the next step of the
				// job runs.
				sharedPreferencesEditor.commit();
			}
		}
	}

	/**
	 * These helpers read the persisted status, not the field, so they work from any ContextWrapper
	 * without a service instance; the stored value is the last one set, which may come from a
	 * service that has since stopped.
	 */
	static boolean isExpanding (ContextWrapper callingService) {
		PlaylistStatus status = readStatus(callingService);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding (ContextWrapper callingService) {
		PlaylistStatus status = readStatus(callingService);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding (ContextWrapper callingService) {
		PlaylistStatus status = readStatus(callingService);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The current status name is always attached; filename and playlist id are added only when
	 * non-null, so receivers must treat them as optional.
	 */
	private void broadcastError (final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PREFIX + "ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved (final String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}
}
