/*
 * Runnable from createTrackInfoError that reports a failed track-info fetch with a long toast.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

import android.widget.Toast;

final class Audio306499TrackInfoErrorRunnable implements Runnable {
    final Audio306499 activity;
    
    Audio306499TrackInfoErrorRunnable(final Audio306499 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        // The fetch is not stopped here, and no info field or showingTrackInfo is touched.
        this.activity.removeDialog(AudioActivity.DIALOG_FETCH_TRACK_INFO);
        // Dialog 3 is removed first.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
