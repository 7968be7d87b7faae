package com.brararex.sholawatremik.sabyanremktahutempe;

/**
 * Removes dialog 3, fills the info fields and shows dialog 2. Title and path always come from the
 * item, never from trackInfo.
 */
final class Audio327202TrackInfoCallback implements TrackInfoCallback {
    final Audio327202 audio;
    final AudioItem item;

    Audio327202TrackInfoCallback(final Audio327202 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        Audio327202.access$5300(this.audio);
        this.audio.infoTitle = this.item.title;
        if (trackInfo != null) {
            this.audio.infoArtist = trackInfo.artist;
            this.audio.infoAlbum = trackInfo.album;
            this.audio.infoGenre = trackInfo.genre;
        }
        else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoGenre = "";
        }
        this.audio.infoComment = "";
        this.audio.infoPath = this.item.path;
        Audio327202.access$5100(this.audio);
        this.audio.showTrackInfo = true;
        Audio327202.access$5500(this.audio);
        this.audio.showDialog(2);
    }
}
