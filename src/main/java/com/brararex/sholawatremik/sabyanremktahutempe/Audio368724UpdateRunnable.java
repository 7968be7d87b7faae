/*
 * Opens the track-info dialog for one AudioItem without any fetched metadata. It closes the fetch
 * dialog, stops the fetch, fills title and path from the item, blanks artist, album, genre and
 * comment, and shows the dialog in editing mode. Unlike Audio368724TrackInfoCallback, it calls
 * resetTrackInfoDialog before the fields are set, not after updateTrackInfoDialog.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

final class Audio368724UpdateRunnable implements Runnable {
    final Audio368724 activity;
    final AudioItem item;

    Audio368724UpdateRunnable(final Audio368724 _activity, final AudioItem _item) {
        this.activity = _activity;
        this.item = _item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(AudioActivity.DIALOG_FETCH_TRACK_INFO);
        this.activity.stopTrackInfoFetch();
        this.activity.resetTrackInfoDialog();
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackGenre = "";
        this.activity.trackComment = "";
        this.activity.trackPath = this.item.path;
        this.activity.updateTrackInfoDialog();
        this.activity.editingTrack = true;
        this.activity.showDialog(AudioActivity.DIALOG_TRACK_INFO);
    }
}
