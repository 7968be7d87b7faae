/*
 * Runs when fetching track info fails: it closes the fetch-progress dialog on the activity and
 * shows the user a long toast with the failure text.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast.
 */
final class Audio368724ErrorRunnable implements Runnable {
    final Audio368724 activity;

    Audio368724ErrorRunnable(final Audio368724 _activity) {
        this.activity = _activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(AudioActivity.DIALOG_FETCH_TRACK_INFO);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
