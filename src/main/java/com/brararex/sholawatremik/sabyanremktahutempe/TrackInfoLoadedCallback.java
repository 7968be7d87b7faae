/*
 * Receives looked-up track information and copies it into the owner's fields. A null result leaves
 * title, artist and album empty; the comment is always blank, and the location and name come from
 * the item. The fetch dialog is closed and the track info dialog opened.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

/**
 callback when track information is loaded.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio367665 owner;
	final AudioItem item;
	TrackInfoLoadedCallback(Audio367665 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.owner.removeDialog(AudioActivity.DIALOG_FETCH_TRACK_INFO);
		this.owner.stopTrackInfoDiscovery();
		
		this.owner.trackLocation = this.item.path;
		// A null trackInfo is treated the same as FallbackTrackInfoRunnable treats missing
		// information.
		if (trackInfo == null) {
			this.owner.trackTitle = "";
			this.owner.trackArtist = "";
			this.owner.trackAlbum = "";
		} else {
			this.owner.trackTitle = trackInfo.title;
			this.owner.trackArtist = trackInfo.artist;
			this.owner.trackAlbum = trackInfo.album;
		}
		this.owner.trackComment = "";
		this.owner.trackName = this.item.title;
		this.owner.updateTrackInfoViews();

		this.owner.copyingTrackInfo = true;
		// Here the dialog is reset after the views are updated and the flag is set, just before
		// showDialog.
		this.owner.resetTrackInfoDialog();
		this.owner.showDialog(AudioActivity.DIALOG_TRACK_INFO);
	}
}
