/*
 * Base of the player screens: a grid of a playlist's tracks, a tag dialog on a tap and a fetch
 * into the audio cache on a long press. onCreate listens for the PlaylistManager's broadcasts,
 * then shows its playlist or starts a load. NOT_LOADED leads to a base playlist that the manager
 * is asked to expand from four string arrays and save, while LOADED and EXPANDED redraw the grid.
 * Tags are read on a single-thread executor with a timeout on the main Handler, and infoReader's
 * identity decides whether an answer still counts. Subclasses supply the playlist storage, the
 * load intent and the callbacks.
 */
package com.talrivel.rhoma_irama_mp3;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * What the three player screens share: a grid of their playlist's tracks, the playlist from their
 * own PlaylistManager, a track's tags on a tap (dialog 3 while they are read, then dialog 2) and a
 * track's fetch into the audio cache on a long press.
 */
abstract class PlayerActivity extends Activity {
    /**
     * Ten seconds after a tap on a track with a file, the failed task runs unless the timeout was
     * removed first.
     */
    private static final long TRACK_INFO_TIMEOUT_MILLIS = 10000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TrackAdapter adapter = new TrackAdapter();
    private final String managerPrefix;
    private final String extraPrefix;
    private final Class<?> managerClass;
    /**
     * Read by index: 0 files, 1 titles, 2 descriptions, 3 track types; an expand reads all four.
     */
    private final int[] trackArrays;
    /**
     * The executor of the current tag read, or null; an answer counts only while this still refers
     * to its own executor.
     */
    private ExecutorService infoReader;
    private Runnable infoTimeout;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Matched by suffix because the full action starts with managerPrefix; LOADED and
            // EXPANDED both take the other branch.
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                // No saved playlist: a base playlist, expanded from this screen's arrays and saved.
                setPlaylist(new Playlist(PlayerActivity.this.getClass().getSimpleName(), getTitle().toString()));
                // The expand names the same file that onCreate loads, so the saved result is what
                // the next load finds.
                startService(new Intent(managerPrefix + "action.EXPAND", null, PlayerActivity.this, managerClass)
                        .putExtra(extraPrefix + "FILES_RES_ID", trackArrays[0])
                        .putExtra(extraPrefix + "TITLES_RES_ID", trackArrays[1])
                        .putExtra(extraPrefix + "DESCRIPTIONS_RES_ID", trackArrays[2])
                        .putExtra(extraPrefix + "TRACK_TYPES_RES_ID", trackArrays[3])
                        .putExtra(extraPrefix + "FILENAME", getPlaylistFilename())
                        .putExtra(extraPrefix + "SAVE_AFTER_EXPANDING", true));
            } else {
                adapter.show(getPlaylist());
            }
        }
    };

    /**
     * @param managerPrefix the prefix of the PlaylistManager's actions and broadcasts
     * @param extraPrefix the prefix of its extras
     * @param trackArrays the string arrays of the tracks' files, titles, descriptions and types
     */
    PlayerActivity(String managerPrefix, String extraPrefix, Class<?> managerClass, int... trackArrays) {
        this.managerPrefix = managerPrefix;
        this.extraPrefix = extraPrefix;
        this.managerClass = managerClass;
        this.trackArrays = trackArrays;
    }

    /** The PlaylistManager's current playlist. */
    abstract Playlist getPlaylist();

    abstract void setPlaylist(Playlist playlist);

    abstract Intent createLoadIntent(String filename);

    abstract TrackInfoListener createTrackInfoListener(AudioItem item);

    /** Shows a track that has no local file. */
    abstract Runnable createNoTrackInfoTask(AudioItem item);

    /** Tells that a track's tags could not be read. */
    abstract Runnable createTrackInfoFailedTask();

    abstract TrackFetcher.FetchListener createFetchListener(AudioItem item);

    /** Title, then the lines of dialog 2; null until the track's info is ready. */
    abstract String[] getTrackInfo();

    String getPlaylistFilename() {
        // A subclass named Foo gets "Foo.playlist", used both for loading and for saving after an
        // expand.
        return getClass().getSimpleName() + ".playlist";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        RecyclerView grid = findViewById(R.id.grid);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        grid.setAdapter(adapter);
        // The category lets broadcasts that carry CATEGORY_DEFAULT match, since every category of
        // an intent must be in the filter.
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before any load starts so its answer can't arrive unheard.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        if (getPlaylist() != null) adapter.show(getPlaylist());
        else startService(createLoadIntent(getPlaylistFilename()));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        // Removing the timeout and releasing the reader keep anything posted later from running a
        // task or listener for this screen.
        stopTrackInfoTimeout();
        releaseTrackInfoReader();
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            return dialog;
        }
        String[] info = getTrackInfo();
        if (id != 2 || info == null) return super.onCreateDialog(id);
        StringBuilder text = new StringBuilder();
        // Index 0 is the title; null and empty lines are skipped, so {"T", "a", null, "", "b"}
        // gives the message "a\nb" once trim drops the last newline.
        for (int i = 1; i < info.length; i++) {
            if (info[i] != null && info[i].length() > 0) text.append(info[i]).append('\n');
        }
        return new AlertDialog.Builder(this).setTitle(info[0]).setMessage(text.toString().trim())
                .setPositiveButton(android.R.string.ok, null).create();
    }

    /**
     * Dialog 3 while the tags are read on a worker, then the track's listener; a read that fails or
     * takes too long runs the failed task instead.
     */
    final void showTrackInfo(final AudioItem item) {
        showDialog(3);
        // A new tap supersedes the last read: its timeout goes and its reader is released, so its
        // answer fails the identity check.
        stopTrackInfoTimeout();
        releaseTrackInfoReader();
        // A path that is not an existing regular file gets the no-file task, with no reader and no
        // timeout.
        if (!new File(item.path).isFile()) {
            handler.post(createNoTrackInfoTask(item));
            return;
        }
        final ExecutorService reader = infoReader = Executors.newSingleThreadExecutor();
        final TrackInfoListener listener = createTrackInfoListener(item);
        final Runnable failedTask = createTrackInfoFailedTask();
        // Shared by the timeout and a failed read; the first to run clears infoReader, so the
        // failed task runs at most once per read and never after a newer tap.
        final Runnable failed = () -> {
            if (infoReader == reader) {
                stopTrackInfoTimeout();
                releaseTrackInfoReader();
                failedTask.run();
            }
        };
        infoTimeout = failed;
        // Success does not remove this timeout or the reader; unless stopTrackInfoTimeout and
        // releaseTrackInfoReader are called, it still fires and runs the failed task.
        handler.postDelayed(failed, TRACK_INFO_TIMEOUT_MILLIS);
        reader.execute(() -> {
            try {
                // A file with no tags gives null, and the listener is told null; the check on the
                // main thread drops answers from a superseded reader.
                final TrackInfo info = TrackInfo.read(item.path);
                handler.post(() -> {
                    if (infoReader == reader) listener.onTrackInfo(info);
                });
            } catch (IOException | RuntimeException e) {
                handler.post(failed);
            }
        });
    }

    final void stopTrackInfoTimeout() {
        handler.removeCallbacks(infoTimeout);
        infoTimeout = null;
    }

    /** Lets the finished reader's thread go; an answer it still sends is dropped. */
    final void releaseTrackInfoReader() {
        if (infoReader != null) {
            // shutdown does not interrupt a running read; the thread ends after it, and the nulled
            // field makes its answer fail the check.
            infoReader.shutdown();
            infoReader = null;
        }
    }

    final void fetchTrack(AudioItem item) {
        new TrackFetcher(this, item.path, createFetchListener(item)).start();
    }

    /** Points the track at its fetched file. */
    final void useFetchedTrack(AudioItem item, FetchResult result) {
        // The item is shared with the playlist's list, so the playlist now points at the fetched
        // file and a later tap finds a file to read.
        item.path = result.path;
        adapter.notifyDataSetChanged();
    }

    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<AudioItem> tracks = Collections.emptyList();

        void show(Playlist playlist) {
            tracks = playlist.tracks;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Sizes are in dp scaled by density; at density 2 a cell is 192 px high with 8 px
            // margins and 24 px padding.
            float density = parent.getResources().getDisplayMetrics().density;
            TextView view = new TextView(parent.getContext());
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, (int) (96 * density));
            params.setMargins((int) (4 * density), (int) (4 * density), (int) (4 * density), (int) (4 * density));
            view.setLayoutParams(params);
            view.setPadding((int) (12 * density), (int) (12 * density), (int) (12 * density), (int) (12 * density));
            view.setBackgroundColor(0xFFE3E8F0);
            view.setTextColor(0xFF1A1A1A);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            // Listeners are set on each bind so a recycled view acts on the item it now shows;
            // returning true from the long press keeps a tap from following.
            holder.itemView.setOnClickListener(view -> showTrackInfo(item));
            holder.itemView.setOnLongClickListener(view -> {
                fetchTrack(item);
                return true;
            });
        }
    }
}
