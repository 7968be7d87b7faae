/*
 * Fills the owner's trackInfo fields from one item and its fetched info, then reopens the
 * track-info dialog.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

final class Audio306496TrackInfoCallback implements TrackInfoCallback {
	final Audio306496 owner;
	final AudioItem item;
	
	Audio306496TrackInfoCallback(final Audio306496 owner, final AudioItem item) {
		this.owner = owner;

		this.item = item;		
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		owner.removeDialog(AudioActivity.DIALOG_FETCH_TRACK_INFO);

		owner.stopTrackInfoFetch();

		owner.trackInfoTitle = item.title;
		// Without track info, artist, album and year are blanked so values from a previously shown
		// track are not kept.
		if (info != null) {
			// Values are copied as given, so a null field inside non-null info stays null here.
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoComment = "";
		owner.trackInfoPath = item.path;

		owner.updateTrackInfoDialog();
		owner.trackInfoRequested = true;

		// Removing the dialog right before showing it makes the next show build it from the new
		// fields.
		owner.resetTrackInfoDialog();

		owner.showDialog (2);
	}
};
