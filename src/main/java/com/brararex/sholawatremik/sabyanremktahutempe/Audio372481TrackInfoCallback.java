/*
 * Receives, on the main thread, the tags AudioActivity.fetchTrackInfo read and shows them. It
 * closes the progress dialog, cancels the pending fallback and fills the page's info fields from
 * the tags and the item. It then rebuilds and shows the track-info dialog, and only runs while its
 * fetch is still the current one.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

final class Audio372481TrackInfoCallback implements TrackInfoCallback {
    final AudioItem item;
    final Audio372481 outer;

    Audio372481TrackInfoCallback(final Audio372481 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown. A null trackInfo blanks the title, artist and
     * album to empty strings rather than null.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.outer.removeDialog(AudioActivity.DIALOG_FETCH_TRACK_INFO);
        // Removes the timeout, so the fallback won't show the dialog a second time.
        this.outer.stopTrackInfoFetch();
        this.outer.infoPath = this.item.path;
        if (trackInfo != null) {
            this.outer.infoTitle = trackInfo.title;
            this.outer.infoArtist = trackInfo.artist;
            this.outer.infoAlbum = trackInfo.album;
        } else {
            this.outer.infoTitle = "";
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
        }
        this.outer.infoDetails = "";
        this.outer.infoLabel = this.item.title;
        this.outer.updateTrackInfoDialog();
        // Set before showDialog(2) so the dialog is built for track info.
        this.outer.showingTrackInfo = true;
        this.outer.resetTrackInfoDialog();
        this.outer.showDialog(AudioActivity.DIALOG_TRACK_INFO);
    }
}
