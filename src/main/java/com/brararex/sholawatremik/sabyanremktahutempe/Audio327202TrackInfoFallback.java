/*
 * Shows Audio327202's track info dialog when no lookup result is used. Title and path come from
 * the item, the remaining four fields are blanked, and showTrackInfo is set before showDialog.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

/**
 * Same steps as Audio327202TrackInfoCallback with a null result, except that the old dialog is dropped before the fields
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
        this.audio.removeDialog(AudioActivity.DIALOG_FETCH_TRACK_INFO);
        this.audio.stopTrackInfoFetch();
        // Removing the cached dialog here, before the fields change, still lets the final
        // showDialog build it from the new values.
        this.audio.resetTrackInfoDialog();
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoGenre = "";
        this.audio.infoComment = "";
        this.audio.infoPath = this.item.path;
        this.audio.updateTrackInfoDialog();
        this.audio.showTrackInfo = true;
        this.audio.showDialog(AudioActivity.DIALOG_TRACK_INFO);
    }
}
