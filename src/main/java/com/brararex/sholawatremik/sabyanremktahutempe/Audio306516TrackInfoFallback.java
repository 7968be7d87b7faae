/*
 * Shows Audio306516's track info dialog without a lookup result. Only the item's title and path
 * are used, and the other four text fields are emptied.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

final class Audio306516TrackInfoFallback implements Runnable
{
	final Audio306516 outer;
	final AudioItem item;

	Audio306516TrackInfoFallback(Audio306516 audio, AudioItem audioItem)
	{
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		// This has the same steps as the track-info callback, but with no info: only title and URL
		// come from the item, and the other fields are empty.
		this.outer.removeDialog(AudioActivity.DIALOG_FETCH_TRACK_INFO);
		this.outer.stopTrackInfoFetch();
		// Here the cached dialog is dropped before the fields are set; the final showDialog still
		// builds it fresh from the new values.
		this.outer.resetTrackInfoDialog();
		this.outer.trackTitle = this.item.title;
		this.outer.trackArtist = "";
		this.outer.trackAlbum = "";
		this.outer.trackGenre = "";
		this.outer.trackComment = "";
		this.outer.trackUrl = this.item.path;
		this.outer.updateTrackInfoDialog();
		this.outer.trackInfoRequested = true;
		this.outer.showDialog(AudioActivity.DIALOG_TRACK_INFO);
	}
}
