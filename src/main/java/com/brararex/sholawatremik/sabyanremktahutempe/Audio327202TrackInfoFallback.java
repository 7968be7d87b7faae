package com.brararex.sholawatremik.sabyanremktahutempe;

/**
 * Same steps as Audio327202TrackInfoCallback with a null result, except that access$5500 runs before the fields
 * are set rather than after.
 */
final class Audio327202TrackInfoFallback implements Runnable {
    final Audio327202 audio;
    final AudioItem item;

    Audio327202TrackInfoFallback(final Audio327202 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio327202.access$5300(this.audio);
        Audio327202.access$5500(this.audio);
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoGenre = "";
        this.audio.infoComment = "";
        this.audio.infoPath = this.item.path;
        Audio327202.access$5100(this.audio);
        this.audio.showTrackInfo = true;
        this.audio.showDialog(2);
    }
}
