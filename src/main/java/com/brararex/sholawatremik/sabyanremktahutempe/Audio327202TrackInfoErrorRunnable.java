/*
 * Failure path for Audio327202's lookup. The activity owns the fetch dialog and is also the
 * toast's Context, and no track field or showTrackInfo is changed.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports the failure with a toast. No info dialog is shown.
 */
final class Audio327202TrackInfoErrorRunnable implements Runnable {
    final Audio327202 audio;

    Audio327202TrackInfoErrorRunnable(final Audio327202 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(AudioActivity.DIALOG_FETCH_TRACK_INFO);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
