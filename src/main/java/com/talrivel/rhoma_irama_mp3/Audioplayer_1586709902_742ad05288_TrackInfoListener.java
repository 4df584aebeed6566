/*
 * Shows tag data read for one audio item in the player's dialog 2, using the item's own title and
 * path. A null info leaves artist, album and year empty, and the comment is always cleared.
 */
package com.talrivel.rhoma_irama_mp3;

final class Audioplayer_1586709902_742ad05288_TrackInfoListener implements TrackInfoListener {

    final Audioplayer_1586709902_742ad05288 player;
    private final AudioItem item;

    Audioplayer_1586709902_742ad05288_TrackInfoListener(Audioplayer_1586709902_742ad05288 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        player.removeDialog(3);
        player.stopTrackInfoTimeout();
        player.infoTitle = item.title;
        if (info != null) {
            player.infoArtist = info.artist;
            player.infoAlbum = info.album;
            player.infoYear = info.year;
        } else {
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoYear = "";
        }
        player.infoComment = "";
        player.infoFileName = item.path;

        // Removing dialog 2 first makes showDialog build it again from these fields rather than
        // reuse the cached one.
        player.removeDialog(2);
        player.showingInfo = true;
        // The reader is released only after its data has been copied into the player.
        player.releaseTrackInfoReader();
        player.showDialog(2);
    }
}
