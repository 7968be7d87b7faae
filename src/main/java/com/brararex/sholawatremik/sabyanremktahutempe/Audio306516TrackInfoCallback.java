/*
 * Handles a finished track info lookup for Audio306516. It stops the fetch and copies title and
 * path from the item, and artist, album and genre from the result, into the activity. It then
 * rebuilds and shows the track info dialog.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

final class Audio306516TrackInfoCallback implements TrackInfoCallback
{
	final Audio306516 outer;
	final AudioItem item;

	Audio306516TrackInfoCallback(Audio306516 audio, AudioItem audioItem)
	{
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo)
	{
		// Dialog 3 is closed first, then the track fields are filled from the item and the info.
		// Null info leaves artist, album and genre empty before dialog 2 is shown.
		this.outer.removeDialog(AudioActivity.DIALOG_FETCH_TRACK_INFO);
		this.outer.stopTrackInfoFetch();
		this.outer.trackTitle = this.item.title;

		if (paramTrackInfo != null)
		{
			this.outer.trackArtist = paramTrackInfo.artist;
			this.outer.trackAlbum = paramTrackInfo.album;
			this.outer.trackGenre = paramTrackInfo.genre;
		}
		else
		{
			this.outer.trackArtist = "";
			this.outer.trackAlbum = "";
			this.outer.trackGenre = "";
		}

		// The comment field is cleared whether or not a result arrived.
		this.outer.trackComment = "";
		this.outer.trackUrl = this.item.path;

		this.outer.updateTrackInfoDialog();
		this.outer.trackInfoRequested = true;
		// This runs after updateTrackInfoDialog and the flag, and before showDialog, so the dialog
		// is built anew instead of reused from a cached copy.
		this.outer.resetTrackInfoDialog();
		this.outer.showDialog(AudioActivity.DIALOG_TRACK_INFO);
	}
}
