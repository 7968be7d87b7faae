package com.brararex.sholawatremik.sabyanremktahutempe;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast; the 1 passed below is Toast.LENGTH_LONG.
 */
final class Audio368724ErrorRunnable implements Runnable {
    final Audio368724 activity;

    Audio368724ErrorRunnable(final Audio368724 _activity) {
        this.activity = _activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
