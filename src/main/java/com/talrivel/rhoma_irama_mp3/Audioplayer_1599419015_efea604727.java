/*
 * Binds PlayerActivity to its own playlist manager and string arrays and supplies per-track
 * callbacks that write into this screen's fields. A failed fetch with code -1 or -3 leaves its
 * message in fetchErrorMessage; the info listener and NoTrackInfoTask fill the six track fields
 * and then set showingTrackInfo, which gates getTrackInfo.
 */
package com.talrivel.rhoma_irama_mp3;

import android.content.Intent;

/**
 * A player screen: the tracks of Audioplayer_1599419015_efea604727_PlaylistManager's playlist. Its FetchListener,
 * TrackInfoListener, NoTrackInfoTask and TrackInfoFailedTask classes answer a track's fetch and info.
 */
public class Audioplayer_1599419015_efea604727 extends PlayerActivity {
    /** The message of the last fetch that failed with code -1 or -3. */
    String fetchErrorMessage;
    /**
     * trackPath holds the item's path, which is a url or a cached file; trackComment is always
     * emptied by the info callbacks.
     */
    String trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackPath;
    boolean showingTrackInfo;

    public Audioplayer_1599419015_efea604727() {
        super(Audioplayer_1599419015_efea604727_PlaylistManager.getActionPrefix(), "com.example.rhoma_irama_mp3.PlaylistManager.extra.",
                Audioplayer_1599419015_efea604727_PlaylistManager.class,
                R.array.audioplayer_1599419015_files, R.array.audioplayer_1599419015_titles,
                R.array.audioplayer_1599419015_descriptions, R.array.audioplayer_1599419015_track_types);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1599419015_efea604727_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1599419015_efea604727_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1599419015_efea604727_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audioplayer_1599419015_efea604727_TrackInfoListener(this, item);
    }

    @Override
    Runnable createNoTrackInfoTask(AudioItem item) {
        return new Audioplayer_1599419015_efea604727_NoTrackInfoTask(this, item);
    }

    @Override
    Runnable createTrackInfoFailedTask() {
        return new Audioplayer_1599419015_efea604727_TrackInfoFailedTask(this);
    }

    /**
     * Each call builds a new listener bound to this activity and the given item.
     */
    @Override
    TrackFetcher.FetchListener createFetchListener(AudioItem item) {
        return new Audioplayer_1599419015_efea604727_FetchListener(this, item);
    }

    @Override
    String[] getTrackInfo() {
        // Null while showingTrackInfo is false, so callers see either no info or the full set.
        return showingTrackInfo ? new String[] {trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackPath} : null;
    }
}
