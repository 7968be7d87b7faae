/*
 * Runs as Audio367665's track info error runnable. It removes the fetch dialog, then shows a long
 * toast, and changes no track field.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

import android.widget.Toast;

/**
 runnable that shows an error when track information could not be obtained.
 */
final class Audio367665TrackInfoErrorRunnable implements Runnable {
	final Audio367665 owner;
	/**
	 * The activity given here is the one whose fetch dialog is removed.
	 */
	Audio367665TrackInfoErrorRunnable(Audio367665 owner) {
		this.owner = owner;
	}
	@Override
	public final void run() {
		// The owner serves as the Context for the toast, so this must run on a thread with a
		// Looper.
		this.owner.removeDialog(AudioActivity.DIALOG_FETCH_TRACK_INFO);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
