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
		// This shows the item with blank artist, album, year and comment. access$5500 runs before
		// the fields are set.
		owner.removeDialog(3);
		Audioplayer_1599419015_efea604727.access$5300(owner);
		Audioplayer_1599419015_efea604727.access$5500(owner);
	    owner.trackTitle = item.title;
	    owner.trackArtist = "";
	    owner.trackAlbum = "";
	    owner.trackYear = "";
	    owner.trackComment = "";
	    owner.trackPath = item.path;
		Audioplayer_1599419015_efea604727.access$5100(owner);
		// showingTrackInfo is set before showDialog(2) is called.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
