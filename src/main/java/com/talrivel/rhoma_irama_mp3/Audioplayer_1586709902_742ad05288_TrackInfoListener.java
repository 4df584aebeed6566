package com.talrivel.rhoma_irama_mp3;

/**
 * Fills the player's info fields for the captured item and shows dialog 2.
 */
final class Audioplayer_1586709902_742ad05288_TrackInfoListener implements TrackInfoListener {

    final Audioplayer_1586709902_742ad05288 this$0;
    private final AudioItem item;

    Audioplayer_1586709902_742ad05288_TrackInfoListener(Audioplayer_1586709902_742ad05288 paramMetaPlayer, AudioItem paramMetaPlayerItem) {
        this$0 = paramMetaPlayer;
        item = paramMetaPlayerItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo) {
        this$0.removeDialog(3);
        Audioplayer_1586709902_742ad05288.access$5300(this$0);
        // Title and file name come from the item, never from the fetched info.
        this$0.infoTitle = item.title;
        if (paramTrackInfo != null) {
            this$0.infoArtist = paramTrackInfo.artist;
            this$0.infoAlbum = paramTrackInfo.album;
            this$0.infoYear = paramTrackInfo.year;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        this$0.infoComment = "";
        this$0.infoFileName = item.path;

        Audioplayer_1586709902_742ad05288.access$5100(this$0);
        this$0.showingInfo = true;
        Audioplayer_1586709902_742ad05288.access$5500(this$0);
        this$0.showDialog(2);
    }
}
