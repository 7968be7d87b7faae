package com.brararex.sholawatremik.sabyanremktahutempe;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast. Duration 1 is Toast.LENGTH_LONG.
 */
final class ItemTrackInfoError implements Runnable {
    final Audio306497 audio;

    ItemTrackInfoError(Audio306497 activity) {
        audio = activity;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
