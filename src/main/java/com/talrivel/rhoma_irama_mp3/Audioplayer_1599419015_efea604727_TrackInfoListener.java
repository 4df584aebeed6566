package com.talrivel.rhoma_irama_mp3;

final class Audioplayer_1599419015_efea604727_TrackInfoListener implements TrackInfoListener {

	final Audioplayer_1599419015_efea604727 owner;
	final AudioItem item;

	Audioplayer_1599419015_efea604727_TrackInfoListener(Audioplayer_1599419015_efea604727 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo (TrackInfo trackInfo) {
		// Track fields are blanked when no track info arrived. The comment is always cleared and
		// the path always comes from the item.
		owner.removeDialog(3);
		owner.stopTrackInfoTimeout();
		owner.trackTitle = item.title;
		if (trackInfo != null){
		    owner.trackArtist = trackInfo.artist;
		    owner.trackAlbum = trackInfo.album;
		    owner.trackYear = trackInfo.year;
		}
		else{
		    owner.trackArtist = "";
		    owner.trackAlbum = "";
		    owner.trackYear = "";
		}
		owner.trackComment = "";
		owner.trackPath = item.path;

		// The fields must be set before showingTrackInfo and showDialog(2), which come after them.
		// Here releaseTrackInfoReader runs after the fields are filled, unlike in the Runnable that shows
		// the item without track info.
		owner.removeDialog(2);
		owner.showingTrackInfo = true;
		owner.releaseTrackInfoReader();
		owner.showDialog(2);
	}
}
