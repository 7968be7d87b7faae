/*
 * Completes Audio327228's track info lookup. It stops the fetch, copies the title and path (into
 * infoFileName) from the item and artist, album and genre from the result, and clears the comment.
 * It then rebuilds and shows the track info dialog.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

final class Audio327228TrackInfoCallback implements TrackInfoCallback {
    final Audio327228 audio;
    final AudioItem item;

    Audio327228TrackInfoCallback(Audio327228 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown with the collected track fields.
        audio.removeDialog(AudioActivity.DIALOG_FETCH_TRACK_INFO);
        audio.stopTrackInfoFetch();
        audio.infoTitle = item.title;
        // A null result still shows the dialog, with blank artist, album and genre.
        if (trackInfo != null) {
            audio.infoArtist = trackInfo.artist;
            audio.infoAlbum = trackInfo.album;
            audio.infoGenre = trackInfo.genre;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        audio.infoComment = "";
        // The item's path, not a separate file name field, fills infoFileName.
        audio.infoFileName = item.path;
        audio.updateTrackInfoDialog();
        // Set before showDialog(2) so the dialog is created with the flag already true.
        audio.showingTrackInfo = true;
        // Because the cached dialog is removed after the fields are set, showDialog builds a new
        // dialog from them rather than a stale copy.
        audio.resetTrackInfoDialog();
        audio.showDialog(AudioActivity.DIALOG_TRACK_INFO);
    }
}
