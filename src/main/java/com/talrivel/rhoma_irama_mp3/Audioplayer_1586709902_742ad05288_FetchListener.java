/*
 * Passes the outcome of fetching one audio item back to the player: results go to useFetchedTrack,
 * and failure messages are kept only for codes -3 and -1.
 */
package com.talrivel.rhoma_irama_mp3;

final class Audioplayer_1586709902_742ad05288_FetchListener implements TrackFetcher.FetchListener {

    final Audioplayer_1586709902_742ad05288 player;
    private final AudioItem item;

    Audioplayer_1586709902_742ad05288_FetchListener(Audioplayer_1586709902_742ad05288 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onResult(FetchResult result) {
        player.useFetchedTrack(item, result);
    }

    @Override
    public final void onFailure(String message, int code) {
        // Any other failure code is dropped and leaves the player's previous errorMessage in
        // place.
        if ((code == -3) || (code == -1))
            player.errorMessage = message;
    }
}
