package com.talrivel.rhoma_irama_mp3;

final class Audioplayer_1586707519_165a44d71c_NoTrackInfoTask implements Runnable
{
	final Audioplayer_1586707519_165a44d71c player;
	final com.talrivel.rhoma_irama_mp3.AudioItem item;

	Audioplayer_1586707519_165a44d71c_NoTrackInfoTask(Audioplayer_1586707519_165a44d71c player, com.talrivel.rhoma_irama_mp3.AudioItem item)
	{
		this.player = player;
		this.item = item;
	}

	/**
	 * Fallback without track info. It fills only title and path and shows the same dialog 2.
	 * Unlike the TrackInfoListener, access$5500 runs before the fields are set.
	 */
	@Override
	public final void run()
	{
		player.removeDialog(3);
		Audioplayer_1586707519_165a44d71c.access$5300(player);
		Audioplayer_1586707519_165a44d71c.access$5500(player);
		player.trackTitle = item.title;
		player.trackArtist = "";
		player.trackAlbum = "";
		player.trackYear = "";
		player.trackGenre = "";
		player.trackPath = item.path;
		Audioplayer_1586707519_165a44d71c.access$5100(player);
		player.trackInfoReady = true;
		player.showDialog(2);
	}
}
