/*
 * Handles a failed track info fetch by removing the fetch dialog and telling the user with a long
 * toast.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast.
 */
final class ItemTrackInfoError implements Runnable {
    final Audio306497 audio;

    ItemTrackInfoError(Audio306497 activity) {
        audio = activity;
    }

    @Override
    public final void run() {
        audio.removeDialog(AudioActivity.DIALOG_FETCH_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
