/*
 * Runs on the main thread when a track's tags can't be read: it closes the progress dialog and
 * tells the user with a long toast.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

import android.widget.Toast;

final class Audio372481TrackInfoErrorRunnable implements Runnable {
    final Audio372481 outer;

    Audio372481TrackInfoErrorRunnable(final Audio372481 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(AudioActivity.DIALOG_FETCH_TRACK_INFO);
        // Dialog 3 is removed first.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
