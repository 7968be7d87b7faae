/*
 * Failure path for Audio306516's track info lookup. It drops the fetch dialog and shows a long
 * toast, and leaves every track field and trackInfoRequested untouched.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

import android.widget.Toast;

final class Audio306516TrackInfoErrorRunnable implements Runnable
{
	final Audio306516 outer;

	Audio306516TrackInfoErrorRunnable(Audio306516 audio)
	{
		outer = audio;
	}

	@Override
	public final void run()
	{
		this.outer.removeDialog(AudioActivity.DIALOG_FETCH_TRACK_INFO);
		// Dialog 3 is closed first.
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
