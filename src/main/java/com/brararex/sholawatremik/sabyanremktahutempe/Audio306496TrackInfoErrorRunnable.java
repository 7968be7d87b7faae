/*
 * Runnable from createTrackInfoError that reports a failed track-info fetch.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

import android.widget.Toast;

final class Audio306496TrackInfoErrorRunnable implements Runnable {
	final Audio306496 owner;
	
	Audio306496TrackInfoErrorRunnable(final Audio306496 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		// Removes dialog 3, then shows a long toast; no trackInfo fields change here.
		owner.removeDialog(AudioActivity.DIALOG_FETCH_TRACK_INFO);
		// Unlike the callback and fallback, the fetch is not stopped here and no dialog is opened.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
