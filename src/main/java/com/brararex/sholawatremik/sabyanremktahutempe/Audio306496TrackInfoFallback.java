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
		owner.removeDialog(3);

		Audio306496.access$5300(owner);

		Audio306496.access$5500(owner);

		owner.trackInfoTitle = item.title;
		// Same as the track-info callback with no info: everything except title and path is blank.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoComment = "";
		owner.trackInfoPath = item.path;

		Audio306496.access$5100(owner);
		owner.trackInfoRequested = true;

		owner.showDialog (2);
	}
}
