/*
 * Runnable for one item that shows the track-info dialog from the item alone, handed out by
 * createTrackInfoFallback.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

final class Audio306492TrackInfoFallback
	implements Runnable
{
	private final Audio306492 audio;
	private final AudioItem item;
	
	Audio306492TrackInfoFallback(Audio306492 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Fallback when no track info arrives: only title and URL come from the item, and every other
	 * field is cleared before the media info dialog is shown.
	 */
	public void run()
	{
		audio.removeDialog(AudioActivity.DIALOG_FETCH_TRACK_INFO);

		audio.stopTrackInfoFetch();
		
		// The dialog is dropped before the fields change, which is the reverse of the callback's
		// order. In both cases it is gone before showDialog rebuilds it.
		audio.invalidateMediaInfo();
		
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackGenre = "";
		audio.trackComment = "";
		audio.trackUrl = item.path;
		
		audio.updateMediaInfo();

		audio.showingTrackInfo = true;
		
		audio.showDialog(AudioActivity.DIALOG_TRACK_INFO);
	}
}
