/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast on the player.
 */
package com.talrivel.rhoma_irama_mp3;

import android.widget.Toast;

final class Audioplayer_1586709902_742ad05288_TrackInfoFailedTask implements Runnable {
    final Audioplayer_1586709902_742ad05288 player;

    Audioplayer_1586709902_742ad05288_TrackInfoFailedTask(Audioplayer_1586709902_742ad05288 player)
    {
        this.player = player;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
