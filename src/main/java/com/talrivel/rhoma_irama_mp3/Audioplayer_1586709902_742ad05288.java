/*
 * Binds PlayerActivity to its own playlist manager and string arrays and builds the callbacks that
 * fill this screen's info fields. The info listener and NoTrackInfoTask write all six fields and
 * then set showingInfo, so getTrackInfo returns null until a full set is there.
 */
package com.talrivel.rhoma_irama_mp3;

import android.content.Intent;

/**
 * A player screen: the tracks of Audioplayer_1586709902_742ad05288_PlaylistManager's playlist. Its FetchListener,
 * TrackInfoListener, NoTrackInfoTask and TrackInfoFailedTask classes answer a track's fetch and info.
 */
public class Audioplayer_1586709902_742ad05288 extends PlayerActivity {
    /** The message of the last fetch that failed with code -1 or -3. */
    String errorMessage;
    /**
     * Comment is always set to an empty string by both info callbacks; the title and file name
     * come from the playlist item.
     */
    String infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoFileName;
    boolean showingInfo;

    public Audioplayer_1586709902_742ad05288() {
        super(Audioplayer_1586709902_742ad05288_PlaylistManager.getActionPrefix(), "com.appmaker.rhoma_irama_mp3.PlaylistManager.extra.",
                Audioplayer_1586709902_742ad05288_PlaylistManager.class,
                R.array.audioplayer_1586709902_files, R.array.audioplayer_1586709902_titles,
                R.array.audioplayer_1586709902_descriptions, R.array.audioplayer_1586709902_track_types);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1586709902_742ad05288_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1586709902_742ad05288_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * The load intent is built by the manager for this activity and the given playlist file name.
     */
    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1586709902_742ad05288_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audioplayer_1586709902_742ad05288_TrackInfoListener(this, item);
    }

    @Override
    Runnable createNoTrackInfoTask(AudioItem item) {
        return new Audioplayer_1586709902_742ad05288_NoTrackInfoTask(this, item);
    }

    @Override
    Runnable createTrackInfoFailedTask() {
        return new Audioplayer_1586709902_742ad05288_TrackInfoFailedTask(this);
    }

    @Override
    TrackFetcher.FetchListener createFetchListener(AudioItem item) {
        return new Audioplayer_1586709902_742ad05288_FetchListener(this, item);
    }

    @Override
    String[] getTrackInfo() {
        // A new array each call, ordered title, artist, album, year, comment, file name, which is
        // the item's path.
        return showingInfo ? new String[] {infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoFileName} : null;
    }
}
