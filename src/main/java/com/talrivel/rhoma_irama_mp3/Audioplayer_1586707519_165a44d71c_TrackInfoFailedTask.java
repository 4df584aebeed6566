/*
 * Runs when track info cannot be read: it closes dialog 3 and tells the user with a long toast,
 * leaving the player's track fields and ready flag untouched.
 */
package com.talrivel.rhoma_irama_mp3;

import android.widget.Toast;

final class Audioplayer_1586707519_165a44d71c_TrackInfoFailedTask implements Runnable {
    final Audioplayer_1586707519_165a44d71c player;

    Audioplayer_1586707519_165a44d71c_TrackInfoFailedTask(Audioplayer_1586707519_165a44d71c player) {
        this.player = player;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        // Dialog 3 is removed before the message shows.
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
