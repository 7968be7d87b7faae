/*
 * Runs when reading a track's tags takes longer than TRACK_INFO_TIMEOUT_MILLIS. It shows the
 * track-info dialog from the item alone, the same way the callback does for a null result.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

final class Audio372481TrackInfoFallback implements Runnable {
    final AudioItem item;
    final Audio372481 outer;

    Audio372481TrackInfoFallback(final Audio372481 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    /**
     * Shows the info dialog with only the item's path and label. All other info fields are cleared
     * to empty strings.
     */
    @Override
    public final void run() {
        this.outer.removeDialog(AudioActivity.DIALOG_FETCH_TRACK_INFO);
        // Clears the current fetch, so tags that arrive later are dropped by runIfCurrent rather
        // than shown over this.
        this.outer.stopTrackInfoFetch();
        this.outer.resetTrackInfoDialog();
        this.outer.infoPath = this.item.path;
        this.outer.infoTitle = "";
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoDetails = "";
        this.outer.infoLabel = this.item.title;
        this.outer.updateTrackInfoDialog();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(AudioActivity.DIALOG_TRACK_INFO);
    }
}
