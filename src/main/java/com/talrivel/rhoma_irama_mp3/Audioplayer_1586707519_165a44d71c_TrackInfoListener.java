/*
 * Handles track info arriving for one item. It closes dialog 3, stops the timeout and fills the
 * player's track fields from the item and the info. Then it marks the info ready, releases the
 * reader and reopens dialog 2 to show them.
 */
package com.talrivel.rhoma_irama_mp3;

final class Audioplayer_1586707519_165a44d71c_TrackInfoListener implements TrackInfoListener
{
	final Audioplayer_1586707519_165a44d71c player;
	final AudioItem item;

	Audioplayer_1586707519_165a44d71c_TrackInfoListener(Audioplayer_1586707519_165a44d71c player, AudioItem item)
	{
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		player.removeDialog(3);
		player.stopTrackInfoTimeout();
		player.trackTitle = item.title;
		// A null info still opens dialog 2, with empty artist, album and year; the genre is left
		// empty in both cases.
		if (info != null)
		{
			player.trackArtist = info.artist;
			player.trackAlbum = info.album;
			player.trackYear = info.year;
		}
		else
		{
			player.trackArtist = "";
			player.trackAlbum = "";
			player.trackYear = "";
		}
		player.trackGenre = "";
		player.trackPath = item.path;
		player.removeDialog(2);
		player.trackInfoReady = true;
		// The reader is released only after every field is set, and before the dialog is shown.
		player.releaseTrackInfoReader();
		player.showDialog(2);
	}
}
