/*
 * Receives fetched TrackInfo for an item. It closes the fetch dialog, stops fetching, copies the
 * artist, album and genre from the info (or blanks them), takes the title and path from the item,
 * then shows the track info dialog.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

final class AudioTrackInfoCallback implements TrackInfoCallback {
    final Audio306513 audio;
    final AudioItem item;

    AudioTrackInfoCallback(Audio306513 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.audio.removeDialog(AudioActivity.DIALOG_FETCH_TRACK_INFO);
        this.audio.stopTrackInfoFetch();
        this.audio.trackTitle = this.item.title;
        // A null info leaves artist, album and genre as empty strings, not null.
        if (info != null) {
            this.audio.trackArtist = info.artist;
            this.audio.trackAlbum = info.album;
            this.audio.trackGenre = info.genre;
        } else {
            this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
            this.audio.trackGenre = "";
        }
        this.audio.trackComment = "";
        this.audio.trackPath = this.item.path;
        this.audio.updateTrackInfoDialog();
        this.audio.trackInfoReady = true;
        // Unlike AudioShowTrackRunnable, the reset here comes after the fields are updated and
        // marked ready.
        this.audio.resetTrackInfoDialog();
        this.audio.showDialog(AudioActivity.DIALOG_TRACK_INFO);
    }
}
