/*
 * Handles a lookup result for Audio327202. After the fetch is stopped, artist, album and genre
 * come from trackInfo when it is non-null and are blank otherwise, and the comment is always
 * blank. updateTrackInfoDialog then pushes all six fields before the dialog is shown.
 */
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
        this.audio.removeDialog(AudioActivity.DIALOG_FETCH_TRACK_INFO);
        this.audio.stopTrackInfoFetch();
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
        this.audio.updateTrackInfoDialog();
        this.audio.showTrackInfo = true;
        // The cached dialog is removed only after the fields and flag are set, so showDialog
        // rebuilds it with the new values.
        this.audio.resetTrackInfoDialog();
        this.audio.showDialog(AudioActivity.DIALOG_TRACK_INFO);
    }
}
