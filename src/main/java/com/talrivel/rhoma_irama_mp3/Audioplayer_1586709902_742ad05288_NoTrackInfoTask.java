package com.talrivel.rhoma_irama_mp3;

/**
 * Fallback that shows dialog 2 with only the item's title and file name. Artist, album, year and
 * comment are left empty.
 */
final class Audioplayer_1586709902_742ad05288_NoTrackInfoTask implements Runnable {

    final Audioplayer_1586709902_742ad05288 this$0;
    private final AudioItem item;

    Audioplayer_1586709902_742ad05288_NoTrackInfoTask(Audioplayer_1586709902_742ad05288 paramMetaPlayer, AudioItem paramMetaPlayerItem) {
        this$0 = paramMetaPlayer;
        item = paramMetaPlayerItem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audioplayer_1586709902_742ad05288.access$5300(this$0);
        Audioplayer_1586709902_742ad05288.access$5500(this$0);
        this$0.infoTitle = item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoComment = "";
        this$0.infoFileName = item.path;
        Audioplayer_1586709902_742ad05288.access$5100(this$0);
        this$0.showingInfo = true;
        this$0.showDialog(2);
    }
}
