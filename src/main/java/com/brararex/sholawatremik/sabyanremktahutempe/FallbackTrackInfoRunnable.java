/*
 * Fills the owner's track-info fields with the item's path and title, with blank tag fields, and
 * then opens the track info dialog. It first closes the fetch dialog and stops discovery, so it
 * can stand in when no track information arrives.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

/**
 runnable that shows the track info dialog with empty track information.
 */
final class FallbackTrackInfoRunnable implements Runnable {
	final Audio367665 owner;
	final AudioItem item;
	FallbackTrackInfoRunnable(Audio367665 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void run() {
		// The fetch dialog and discovery are ended before the fields are overwritten.
		this.owner.removeDialog(AudioActivity.DIALOG_FETCH_TRACK_INFO);
		this.owner.stopTrackInfoDiscovery();
		this.owner.resetTrackInfoDialog();
		
		this.owner.trackLocation = this.item.path;
		this.owner.trackTitle = "";
		this.owner.trackArtist = "";
		this.owner.trackAlbum = "";
		this.owner.trackComment = "";
		this.owner.trackName = this.item.title;
		this.owner.updateTrackInfoViews();
		
		// The flag is set before showDialog, so the dialog sees it when it opens.
		this.owner.copyingTrackInfo = true;
		this.owner.showDialog(AudioActivity.DIALOG_TRACK_INFO);

	}
}
