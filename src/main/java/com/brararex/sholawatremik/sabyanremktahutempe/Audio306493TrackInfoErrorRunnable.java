/*
 * Runnable for a failed track-info fetch, handed out by createTrackInfoError.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

import android.widget.Toast;

final class Audio306493TrackInfoErrorRunnable
	implements Runnable
{
	private final Audio306493 audio;
	
	Audio306493TrackInfoErrorRunnable(Audio306493 audio)
	{
		this.audio = audio;
	}

	/**
	 * This only closes the progress dialog and reports failure. The track fields keep their
	 * previous values.
	 */
	public void run()
	{
		audio.removeDialog(AudioActivity.DIALOG_FETCH_TRACK_INFO);
		
		// Unlike the callback and fallback, the fetch is not stopped here and no dialog opens.
		Toast.makeText(
			audio, 
			R.string.unable_to_get_track_info, 
			Toast.LENGTH_LONG)
			.show();
	};
}
