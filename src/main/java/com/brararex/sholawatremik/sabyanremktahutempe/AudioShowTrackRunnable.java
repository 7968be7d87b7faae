/*
 * Runnable that shows the track info dialog using only the item's title and path. It closes the
 * fetch dialog, stops fetching, clears the artist, album, genre and comment fields, marks the info
 * ready and then shows the dialog.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

final class AudioShowTrackRunnable implements Runnable {
    final Audio306513 audio;
    final AudioItem item;

    AudioShowTrackRunnable(Audio306513 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(AudioActivity.DIALOG_FETCH_TRACK_INFO);
        this.audio.stopTrackInfoFetch();
        // Here the dialog is reset before the fields are filled and update is called.
        this.audio.resetTrackInfoDialog();
        this.audio.trackTitle = item.title;
        this.audio.trackArtist = "";
        this.audio.trackAlbum = "";
        this.audio.trackGenre = "";
        this.audio.trackComment = "";
        this.audio.trackPath = item.path;
        this.audio.updateTrackInfoDialog();
        // Set before showDialog, so the dialog sees the info as ready.
        this.audio.trackInfoReady = true;
        this.audio.showDialog(AudioActivity.DIALOG_TRACK_INFO);
    }
}
