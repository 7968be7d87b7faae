/*
 * Turns a finished track-info fetch for one item into the activity's track fields, then opens the
 * track-info dialog showing them.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

final class Audio306492TrackInfoCallback
	implements TrackInfoCallback
{
	private final Audio306492 audio;
	private final AudioItem item;
	
	Audio306492TrackInfoCallback(Audio306492 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	/**
	 * The progress dialog is removed and the fetch stopped before any field changes. Missing info
	 * leaves artist, album and genre empty rather than null, and media info is updated before the
	 * dialog opens.
	 */
	@Override
	public void onTrackInfo(TrackInfo info)
	{
		audio.removeDialog(AudioActivity.DIALOG_FETCH_TRACK_INFO);

		audio.stopTrackInfoFetch();
		
		audio.trackTitle = item.title;
		
		if (info != null)
		{
			// Values are copied as given, so a non-null info with a null artist still gives a null
			// trackArtist.
			audio.trackArtist = info.artist;
			audio.trackAlbum = info.album;
			audio.trackGenre = info.genre;
		}
		else
		{
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackGenre = "";
		}
		
		audio.trackComment = "";
		audio.trackUrl = item.path;
		
		audio.updateMediaInfo();

		audio.showingTrackInfo = true;
		
		// Dropping the dialog just before showDialog makes the dialog get built again from the new
		// fields rather than reused.
		audio.invalidateMediaInfo();
		
		audio.showDialog(AudioActivity.DIALOG_TRACK_INFO);
	}
}
