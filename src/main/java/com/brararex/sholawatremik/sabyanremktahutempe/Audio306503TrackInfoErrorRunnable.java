/*
 * Removes the track info fetch dialog from Audio306503, then shows a long toast with the
 * unable-to-get-track-info string.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

import android.widget.Toast;

/**
 * Failure path: closes the same dialog the other callbacks close, but shows no info dialog.
 */
final class Audio306503TrackInfoErrorRunnable
    implements Runnable
{

    /**
     * The activity is also the Context the toast is built with.
     */
    final Audio306503 audio;

    @Override
    public final void run() {
        audio.removeDialog(AudioActivity.DIALOG_FETCH_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio306503TrackInfoErrorRunnable(Audio306503 audio306503) {
        audio = audio306503;
    }
}
