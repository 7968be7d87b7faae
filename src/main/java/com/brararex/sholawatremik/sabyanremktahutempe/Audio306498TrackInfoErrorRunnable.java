/*
 * Runnable handed out by createTrackInfoError for a failed fetch.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user track info could not be read.
 */
final class Audio306498TrackInfoErrorRunnable implements Runnable {
    final Audio306498 owner;

    Audio306498TrackInfoErrorRunnable(Audio306498 audio306498) {
        owner = audio306498;
    }

    @Override
    public final void run() {
        owner.removeDialog(AudioActivity.DIALOG_FETCH_TRACK_INFO);
        // Unlike the callback and fallback, this does not stop the fetch and does not change
        // editingTrackInfo or any edit field.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
