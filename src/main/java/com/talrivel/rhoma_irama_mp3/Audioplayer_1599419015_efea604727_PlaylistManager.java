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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1599419015_efea604727_PlaylistManager extends IntentService {

	/**
	 * TAG is the shared-preferences file name and the prefix of every action and broadcast string.
	 * Changing it orphans stored status and breaks any sender or receiver matching these strings.
	 */
	private static final String TAG = "com.example.rhoma_irama_mp3.Audioplayer_1599419015_efea604727.PlaylistManager";
	private static final String ACTION_EXPAND = ".action.EXPAND";
	private static final String ACTION_LOAD = ".action.LOAD";
	private static final String ACTION_CANCEL = ".action.CANCEL";
	private static final String ACTION_SAVE = ".action.SAVE";
	private static final String BROADCAST_LOADED = ".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED = ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_SAVED = ".broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_EXPANDED = ".broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = ".broadcast.ERROR";
	private final static String STATUS = "STATUS";
	private final static String EXTRA_STATUS = "com.example.rhoma_irama_mp3.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.example.rhoma_irama_mp3.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.rhoma_irama_mp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.example.rhoma_irama_mp3.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.example.rhoma_irama_mp3.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.example.rhoma_irama_mp3.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.rhoma_irama_mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.rhoma_irama_mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.rhoma_irama_mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


	/**
	 * Playlist being expanded, loaded, or saved
	 */
	private static Playlist currentPlaylist;


	/**
	 * Returns a playlist only when the read is neither cancelled nor in error and the file is
	 * fresh. Every other outcome returns null, with the reason left in status. A maxAgeMillis of 0
	 * or less turns the age check off.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			// Kept in the field so onStartCommand and onDestroy can cancel this read.
			this.loader = loader;
			try {
				// The time is taken before reading, so the read's own duration never counts toward
				// the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				if ( ! loader.isCancelled() && ! loader.isFailed()) {
					long age = now - loader.timestamp;
					// A timestamp in the future (negative age) also counts as stale. Example: with
					// maxAgeMillis 86400000 (24 h), a file written 25 h ago is STALE and yields
					// null.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Status lives in shared preferences so these static queries can read it without the
		// service instance.
		SharedPreferences prefs = context.getSharedPreferences(TAG, 0);
		if (prefs != null && prefs.contains(STATUS)) {
			// valueOf throws if the stored name no longer matches a constant, so renaming
			// PlaylistStatus constants breaks status saved by an earlier run.
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}


	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	public static String getActionPrefix() {
		return TAG + ".";
	}

	/**
	 * Creates an intent to load a playlist from a file, without
	 * a maximum age.
	 *
	 * @return Intent to handle this action with this class
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(TAG + ACTION_LOAD, null,
				context, Audioplayer_1599419015_efea604727_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// 0 turns off the age check in loadPlaylist. An intent without this extra gets a 24-hour
		// limit instead.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Sets playlist that will be expanded, loaded, or saved.
	 *
	 * @param playlist Playlist to be expanded, loaded, or saved
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1599419015_efea604727_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Returns playlist that was or will be expanded, loaded, or saved.
	 *
	 * @return Playlist that was or will be expanded, loaded, or saved
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Whether a playlist is currently being expanded
	 */
	static boolean isExpanding(ContextWrapper context) {
		 return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Whether a playlist is currently being loaded or expanded
	 */
	static boolean isLoading(ContextWrapper context) {
		// EXPANDING counts as both loading and saving because an expand may end with a save.
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Whether a playlist is currently being saved or expanded
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	public Audioplayer_1599419015_efea604727_PlaylistManager() {
		super("Audioplayer_1599419015_efea604727_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Cancel is acted on here, on the main thread, because onHandleIntent handles intents
			// one at a time and would see it only after the current job. The intent still goes to
			// super, which queues it, and onHandleIntent then ignores it.
			if ((TAG + ACTION_CANCEL).equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Unfinished loading (unless saving) and expanding are cancelled when destroyed.
	 */
	@Override
	public void onDestroy() {
		// This uses the in-memory status, so a save in progress is left to finish writing.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles loading and expanding in the background.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((TAG + ACTION_LOAD).equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// Checked after loading because a cancel can arrive on the main thread while the
				// read runs. A playlist read in that window is discarded.
				if (cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					// Notify interested parties that playlist was loaded
					broadcastLoaded(filename, playlist);
				} else {
					// Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					Intent broadcastIntent = new Intent()
							.setAction(TAG + BROADCAST_NOT_LOADED)
							.addCategory(Intent.CATEGORY_DEFAULT)
							.putExtra(EXTRA_STATUS, status.name())
							.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if ((TAG + ACTION_EXPAND).equals(action)) {
				// Expanding is one of the last steps of preparing to play or save a playlist,
				// after loading
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					boolean save = false;
					Resources resources;
					Playlist expanded = null;

					// 0 is not a valid resource id, so callers must supply all four arrays.
					int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename also passes this check; savePlaylist then reports
					// ERROR_SAVING.
					if (!"".equals(filename)) {
						save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null && (resources = getResources()) != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
							String[] files = resources.getStringArray(fileResId);
							String[] titles = resources.getStringArray(titleResId);
							String[] descriptions = resources.getStringArray(descResId);
							String[] trackTypes = resources.getStringArray(typeResId);
							expander.author = playlist.author;
							expander.image = playlist.image;
							expander.language = playlist.language;
							expander.description = playlist.description;
							expanded = expander.addTracks(files, titles, descriptions, trackTypes)
													.build();
						}
					}

					// Could have been cancelled while expander was handling it.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);
						broadcastExpanded(expanded);
						if (save) {
							// Saving runs on this same worker thread right after the broadcast, so
							// it finishes before the next queued intent starts.
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((TAG + ACTION_SAVE).equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// currentPlaylist is static, so this saves whichever playlist was set, loaded or
				// expanded most recently.
				savePlaylist(currentPlaylist,
										 intent.getStringExtra(EXTRA_FILENAME));
			} else if ((TAG + ACTION_CANCEL).equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * A null playlist or a null or empty filename fails with ERROR_SAVING before anything is
	 * written.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			// Exposes the writer to onDestroy, which does not cancel it while status is SAVING.
			this.loader = loader;
			try {
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError reads it, so setStatus must come before
		// every broadcast.
		this.status = status;
		saveStatus(STATUS, status);
	}

	/**
	 * Broadcasts that informs interested parties that the playlist was saved successfully
	 *
	 * @param filename Name of the file of the saved playlist
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent savedIntent = new Intent().setAction(TAG + BROADCAST_SAVED)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(savedIntent);
	}

	/**
	 * Broadcasts that informs interested parties that the playlist was loaded
	 *
	 * @param filename Name of the file of the loaded playlist
	 * @param playlist The loaded playlist
	 */
	private void broadcastLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent()
					.setAction(TAG + BROADCAST_LOADED)
					.addCategory(Intent.CATEGORY_DEFAULT);

			// Set before sending so receivers that call getCurrentPlaylist see this playlist.
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_FILENAME, filename)
					.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	/**
	 * Broadcasts that informs interested parties that the playlist was expanded
	 *
	 * @param playlist The expanded playlist
	 */
	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent()
					.setAction(TAG + BROADCAST_EXPANDED)
					.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending so receivers that call getCurrentPlaylist see the expanded
			// playlist.
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	/**
	 * Broadcasts that informs interested parties that there was an error while handling the
	 * playlist
	 *
	 * @param filename Name of the file involved in the error (for example, to load or save).
	 *                 Null if no file involved.
	 * @param playlistId ID of the playlist involved in the error.
	 *                   Null if no playlist involved.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent()
				.setAction(TAG + BROADCAST_ERROR)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Saves status
	 *
	 * @param key Preference key by which to save
	 * @param status Status to save
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences pref = getSharedPreferences(TAG, 0);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a getStatus call made right after sees the new
				// value.
				editor.commit();
			}
		}
	}
}
