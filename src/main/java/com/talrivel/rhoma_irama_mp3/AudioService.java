package com.talrivel.rhoma_irama_mp3;

/**
 * The hooks through which the playlist managers hand over the playlists they load and expand.
 * Playback itself is not part of this code: each hook records the playlist it is handed.
 */
public class AudioService {
    static volatile Playlist loadedPlaylist;
    static volatile Playlist expandedPlaylist;

    static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        expandedPlaylist = playlist;
    }
}
