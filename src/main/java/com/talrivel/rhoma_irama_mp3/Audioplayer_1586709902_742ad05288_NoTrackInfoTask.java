/*
 * Fills the player's info fields for an item when no tag data is available, using the item's title
 * and path with empty artist, album, year and comment, then shows dialog 2.
 */
package com.talrivel.rhoma_irama_mp3;

final class Audioplayer_1586709902_742ad05288_NoTrackInfoTask implements Runnable {

    final Audioplayer_1586709902_742ad05288 player;
    private final AudioItem item;

    Audioplayer_1586709902_742ad05288_NoTrackInfoTask(Audioplayer_1586709902_742ad05288 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed, and the timeout and reader are released, before the fields are
        // filled.
        player.removeDialog(3);
        player.stopTrackInfoTimeout();
        player.releaseTrackInfoReader();
        player.infoTitle = item.title;
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoYear = "";
        player.infoComment = "";
        player.infoFileName = item.path;
        // Removing dialog 2 before showing it makes the activity build it again from the new
        // fields instead of reusing the one it cached.
        player.removeDialog(2);
        player.showingInfo = true;
        player.showDialog(2);
    }
}
