/*
 * Runnable from createTrackInfoFallback that opens the track-info dialog for one item without
 * fetched tags.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

final class Audio306499TrackInfoFallback implements Runnable {
    final Audio306499 activity;
    final AudioItem item;
    
    Audio306499TrackInfoFallback(final Audio306499 audio306499, final AudioItem item) {
        this.activity = audio306499;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Shows dialog 2 with only the item's title and path. Every other field is cleared so no
        // earlier track's details remain.
        this.activity.removeDialog(AudioActivity.DIALOG_FETCH_TRACK_INFO);
        this.activity.stopTrackInfoFetch();
        // The dialog is dropped before the fields change, the reverse of the callback's order, yet
        // still before the show call rebuilds it.
        this.activity.resetTrackInfoDialog();
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoPath = this.item.path;
        this.activity.updateTrackInfoDialog();
        // Set after updateTrackInfoDialog and before showDialog, in the same order as the
        // callback.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(AudioActivity.DIALOG_TRACK_INFO);
    }
}
