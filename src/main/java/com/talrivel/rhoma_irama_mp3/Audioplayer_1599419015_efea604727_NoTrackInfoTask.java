package com.talrivel.rhoma_irama_mp3;

final class Audioplayer_1599419015_efea604727_NoTrackInfoTask implements Runnable {

	final Audioplayer_1599419015_efea604727 owner;
	final AudioItem item;

	Audioplayer_1599419015_efea604727_NoTrackInfoTask (Audioplayer_1599419015_efea604727 owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// This shows the item with blank artist, album, year and comment. releaseTrackInfoReader runs
		// before the fields are set.
		owner.removeDialog(3);
		owner.stopTrackInfoTimeout();
		owner.releaseTrackInfoReader();
	    owner.trackTitle = item.title;
	    owner.trackArtist = "";
	    owner.trackAlbum = "";
	    owner.trackYear = "";
	    owner.trackComment = "";
	    owner.trackPath = item.path;
		owner.removeDialog(2);
		// showingTrackInfo is set before showDialog(2) is called.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
