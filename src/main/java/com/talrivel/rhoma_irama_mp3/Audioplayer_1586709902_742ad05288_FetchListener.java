package com.talrivel.rhoma_irama_mp3;

/**
 * Passes the fetch result for the captured item to the player.
 */
final class Audioplayer_1586709902_742ad05288_FetchListener implements TrackFetcher.FetchListener {

    final Audioplayer_1586709902_742ad05288 this$0;
    private final AudioItem item;

    Audioplayer_1586709902_742ad05288_FetchListener(Audioplayer_1586709902_742ad05288 paramMetaPlayer, AudioItem paramMetaPlayerItem) {
        this$0 = paramMetaPlayer;
        item = paramMetaPlayerItem;
    }

    @Override
    public final void onResult(FetchResult paramPlaylistResult) {
        Audioplayer_1586709902_742ad05288.access$3300(this$0, item, paramPlaylistResult);
    }

    @Override
    public final void onFailure(String paramString, int paramInt) {
        // Only codes -3 and -1 keep the error message; other codes are dropped.
        if ((paramInt == -3) || (paramInt == -1))
            this$0.errorMessage = paramString;
    }
}
