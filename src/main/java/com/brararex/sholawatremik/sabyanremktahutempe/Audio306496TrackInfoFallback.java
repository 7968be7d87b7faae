/*
 * Runnable from createTrackInfoFallback that shows the track-info dialog for one item without
 * fetched info.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

final class Audio306496TrackInfoFallback implements Runnable {
	final Audio306496 owner;
	final AudioItem item;
	
	Audio306496TrackInfoFallback(final Audio306496 owner, final AudioItem item) {
		this.owner = owner;

		this.item = item;		
	}
	
	@Override
	public final void run() {
		owner.removeDialog(AudioActivity.DIALOG_FETCH_TRACK_INFO);

		owner.stopTrackInfoFetch();

		// The dialog is dropped before any field changes, the reverse of the callback's order, so
		// it is already gone before the show call below.
		owner.resetTrackInfoDialog();

		owner.trackInfoTitle = item.title;
		// Same as the track-info callback with no info: everything except title and path is blank.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoComment = "";
		owner.trackInfoPath = item.path;

		owner.updateTrackInfoDialog();
		owner.trackInfoRequested = true;

		owner.showDialog (2);
	}
}
