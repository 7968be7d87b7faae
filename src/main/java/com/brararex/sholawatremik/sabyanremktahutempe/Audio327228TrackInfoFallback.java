/*
 * Shows Audio327228's track info dialog without a lookup result. Title and infoFileName come from
 * the item, and artist, album, genre and comment are blanked.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

final class Audio327228TrackInfoFallback implements Runnable {
    final Audio327228 audio;
    final AudioItem item;

    Audio327228TrackInfoFallback(Audio327228 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // This shows the same dialog as the track info callback, but only the title and file name
        // come from the item.
        audio.removeDialog(AudioActivity.DIALOG_FETCH_TRACK_INFO);
        audio.stopTrackInfoFetch();
        // The cached dialog is dropped before the fields change; showDialog at the end still
        // rebuilds it from the new values.
        audio.resetTrackInfoDialog();
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoComment = "";
        audio.infoFileName = item.path;
        audio.updateTrackInfoDialog();
        audio.showingTrackInfo = true;
        audio.showDialog(AudioActivity.DIALOG_TRACK_INFO);
    }
}
