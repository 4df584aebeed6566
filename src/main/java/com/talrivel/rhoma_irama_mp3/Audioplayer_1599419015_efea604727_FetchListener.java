/*
 * Built by the player for one track; it hands fetch results to the owner and may store a failure
 * message on it.
 */
package com.talrivel.rhoma_irama_mp3;

final class Audioplayer_1599419015_efea604727_FetchListener implements TrackFetcher.FetchListener {

	final Audioplayer_1599419015_efea604727 owner;
	final AudioItem item;
	
	Audioplayer_1599419015_efea604727_FetchListener(Audioplayer_1599419015_efea604727 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult (FetchResult result) {
		// The item comes from construction, not from the result, so the result stays tied to the
		// track that asked for it.
		owner.useFetchedTrack(item, result);
	}

	@Override
	public final void onFailure (final String message, int statusCode) {
		// Only status codes -3 and -1 keep their message; other errors are dropped.
		if (statusCode == -3 || statusCode == -1) {
			owner.fetchErrorMessage = message;
		}
	}
}
