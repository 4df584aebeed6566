/*
 * Binds PlayerActivity to one playlist manager and this screen's four string-array resources, and
 * builds the per-track callback objects that write back into this screen's fields. The info
 * listener and NoTrackInfoTask fill the six track fields and then set trackInfoReady, which
 * getTrackInfo checks before handing the fields out.
 */
package com.talrivel.rhoma_irama_mp3;

import android.content.Intent;

/**
 * A player screen: the tracks of Audioplayer_1586707519_165a44d71c_PlaylistManager's playlist. Its FetchListener,
 * TrackInfoListener, NoTrackInfoTask and TrackInfoFailedTask classes answer a track's fetch and info.
 */
public class Audioplayer_1586707519_165a44d71c extends PlayerActivity {
    /** The message of the last fetch that failed with code -1 or -3. */
    String fetchErrorMessage;
    /**
     * Written together by the info callbacks; genre is always set to an empty string, and artist,
     * album and year are empty when no info arrived.
     */
    String trackTitle, trackArtist, trackAlbum, trackYear, trackGenre, trackPath;
    boolean trackInfoReady;

    public Audioplayer_1586707519_165a44d71c() {
        super(Audioplayer_1586707519_165a44d71c_PlaylistManager.getActionPrefix(), "com.talrivel.rhoma_irama_mp3.PlaylistManager.extra.",
                Audioplayer_1586707519_165a44d71c_PlaylistManager.class,
                R.array.audioplayer_1586707519_files, R.array.audioplayer_1586707519_titles,
                R.array.audioplayer_1586707519_descriptions, R.array.audioplayer_1586707519_track_types);
    }

    /**
     * Both playlist accessors go through the manager's static methods rather than a field of this
     * activity.
     */
    @Override
    Playlist getPlaylist() {
        return Audioplayer_1586707519_165a44d71c_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1586707519_165a44d71c_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1586707519_165a44d71c_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audioplayer_1586707519_165a44d71c_TrackInfoListener(this, item);
    }

    @Override
    Runnable createNoTrackInfoTask(AudioItem item) {
        return new Audioplayer_1586707519_165a44d71c_NoTrackInfoTask(this, item);
    }

    @Override
    Runnable createTrackInfoFailedTask() {
        return new Audioplayer_1586707519_165a44d71c_TrackInfoFailedTask(this);
    }

    @Override
    TrackFetcher.FetchListener createFetchListener(AudioItem item) {
        return new Audioplayer_1586707519_165a44d71c_FetchListener(this, item);
    }

    @Override
    String[] getTrackInfo() {
        // Order is title, artist, album, year, genre, path; null until the ready flag is set.
        return trackInfoReady ? new String[] {trackTitle, trackArtist, trackAlbum, trackYear, trackGenre, trackPath} : null;
    }
}
