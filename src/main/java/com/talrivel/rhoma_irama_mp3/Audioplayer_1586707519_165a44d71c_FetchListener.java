/*
 * Relays one track fetch for a given item back to the player: a result goes to useFetchedTrack,
 * while a failure only records its message.
 */
package com.talrivel.rhoma_irama_mp3;

final class Audioplayer_1586707519_165a44d71c_FetchListener implements TrackFetcher.FetchListener
{
	final Audioplayer_1586707519_165a44d71c player;
	final AudioItem item;

	Audioplayer_1586707519_165a44d71c_FetchListener(Audioplayer_1586707519_165a44d71c player, AudioItem item)
	{
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onResult(FetchResult result)
	{
		player.useFetchedTrack(item, result);
	}

	/**
	 * Any other code leaves fetchErrorMessage unchanged, and no other call is made on the player.
	 */
	@Override
	public final void onFailure(String message, int code)
	{
		// only failure codes -3 and -1 keep the message
		if ((code == -3) || (code == -1))
		{
			player.fetchErrorMessage = message;
		}
	}
}
