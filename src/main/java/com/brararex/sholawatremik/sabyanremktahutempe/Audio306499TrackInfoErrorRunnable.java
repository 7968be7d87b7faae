package com.brararex.sholawatremik.sabyanremktahutempe;

import android.widget.Toast;

final class Audio306499TrackInfoErrorRunnable implements Runnable {
    final Audio306499 activity;
    
    Audio306499TrackInfoErrorRunnable(final Audio306499 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Dialog 3 is removed first. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
