package com.talrivel.rhoma_irama_mp3;

final class Audioplayer_1586707519_165a44d71c_NoTrackInfoTask implements Runnable
{
	final Audioplayer_1586707519_165a44d71c player;
	final AudioItem item;

	Audioplayer_1586707519_165a44d71c_NoTrackInfoTask(Audioplayer_1586707519_165a44d71c player, AudioItem item)
	{
		this.player = player;
		this.item = item;
	}

	/**
	 * Fallback without track info. It fills only title and path and shows the same dialog 2.
	 * Unlike the TrackInfoListener, releaseTrackInfoReader runs before the fields are set.
	 */
	@Override
	public final void run()
	{
		player.removeDialog(3);
		player.stopTrackInfoTimeout();
		player.releaseTrackInfoReader();
		player.trackTitle = item.title;
		player.trackArtist = "";
		player.trackAlbum = "";
		player.trackYear = "";
		player.trackGenre = "";
		player.trackPath = item.path;
		player.removeDialog(2);
		player.trackInfoReady = true;
		player.showDialog(2);
	}
}
