package com.talrivel.rhoma_irama_mp3;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. It is kept in the app's private files, with the time it was saved.
 */
public class Playlist implements Serializable {
    private static final long serialVersionUID = 1L;

    public String id;
    public String title;
    public String description;
    public String genre;
    public String author;
    public String artist;
    public String album;
    public String language;
    public String image;
    public String[] synonyms;
    public String[] excludedTracks;
    public int[] excludedIndexes;
    public boolean mayReflectTrackTypes;
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Loads a playlist (made with no playlist) or saves one. A cancel may set state from another
     * thread at any time; a load or save that ends after it leaves it CANCELLED.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoadState state = LoadState.PENDING;
        /** When the loaded playlist was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        private synchronized boolean start() {
            if (state == LoadState.CANCELLED) return false;
            state = LoadState.RUNNING;
            return true;
        }

        private synchronized void end(LoadState end) {
            if (state != LoadState.CANCELLED) state = end;
        }

        /**
         * Reads the playlist file; a missing file throws FileNotFoundException.
         */
        public void load(Context context, String filename) throws IOException {
            if (!start()) return;
            try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                long savedAt = in.readLong();
                Playlist read = (Playlist) in.readObject();
                timestamp = savedAt;
                playlist = read;
                end(LoadState.DONE);
            } catch (IOException e) {
                end(LoadState.FAILED);
                throw e;
            } catch (ClassNotFoundException | ClassCastException e) {
                end(LoadState.FAILED);
                throw new IOException("Not a playlist file: " + filename, e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            if (!start()) return;
            try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(
                    context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                timestamp = System.currentTimeMillis();
                out.writeLong(timestamp);
                out.writeObject(playlist);
                end(LoadState.DONE);
            } catch (IOException e) {
                end(LoadState.FAILED);
                throw e;
            }
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }
    }

    /**
     * Builds a new playlist with the given id and title, the fields set on it and the added tracks.
     */
    public static class PlaylistExpander extends Playlist {
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        private volatile State state = State.PENDING;

        public PlaylistExpander(String id, String title) {
            super(id, title);
        }

        /** One track for each file, with the title, description and track type at its index. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /** The new playlist, or null once cancelled. */
        public Playlist build() {
            synchronized (this) {
                if (state == State.CANCELLED) return null;
                state = State.RUNNING;
            }
            Playlist playlist = new Playlist(id, title);
            playlist.description = description;
            playlist.genre = genre;
            playlist.author = author;
            playlist.artist = artist;
            playlist.album = album;
            playlist.language = language;
            playlist.image = image;
            playlist.synonyms = synonyms;
            playlist.excludedTracks = excludedTracks;
            playlist.excludedIndexes = excludedIndexes;
            playlist.mayReflectTrackTypes = mayReflectTrackTypes;
            playlist.tracks.addAll(tracks);
            synchronized (this) {
                if (state == State.CANCELLED) return null;
                state = State.DONE;
            }
            return playlist;
        }

        public synchronized void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }
}
