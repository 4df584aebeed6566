/*
 * Closes dialog 3 on the owner and shows a long toast saying the track info could not be
 * retrieved; run does nothing else.
 */
package com.talrivel.rhoma_irama_mp3;

import android.widget.Toast;

final class Audioplayer_1599419015_efea604727_TrackInfoFailedTask implements Runnable {

	final Audioplayer_1599419015_efea604727 owner;

	Audioplayer_1599419015_efea604727_TrackInfoFailedTask(Audioplayer_1599419015_efea604727 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
