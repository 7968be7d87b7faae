/*
 * Failure path for Audio327228's track info lookup. Only the fetch dialog is removed and a toast
 * shown, so the info fields and showingTrackInfo keep their earlier values.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

import android.widget.Toast;

final class Audio327228TrackInfoErrorRunnable implements Runnable {
    final Audio327228 audio;

    Audio327228TrackInfoErrorRunnable(Audio327228 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the long toast is shown, and no info dialog follows.
        audio.removeDialog(AudioActivity.DIALOG_FETCH_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
