/*
 * Runs when a track-info fetch for one item finishes and turns its result into the owner's edit
 * fields.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

/**
 * Fills owner's edit fields for audioItem and then opens dialog 2.
 */
final class Audio306498TrackInfoCallback implements TrackInfoCallback {
    final Audio306498 owner;
    final AudioItem audioItem;

    Audio306498TrackInfoCallback(Audio306498 audio306498, AudioItem item) {
        owner = audio306498;
        audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(AudioActivity.DIALOG_FETCH_TRACK_INFO);
        owner.stopTrackInfoFetch();
        // The order of these field assignments does not matter, since nothing reads them until
        // updateTrackInfoDialog below.
        owner.editPath = audioItem.path;
        // A null trackInfo leaves artist, album and genre empty rather than null; the comment
        // always starts empty.
        if (trackInfo != null) {
            // Copied as given, so a null value inside non-null trackInfo stays null.
            owner.editArtist = trackInfo.artist;
            owner.editAlbum = trackInfo.album;
            owner.editGenre = trackInfo.genre;
        } else {
            owner.editArtist = "";
            owner.editAlbum = "";
            owner.editGenre = "";
        }
        owner.editComment = "";
        owner.editTitle = audioItem.title;
        owner.updateTrackInfoDialog();
        // Must be set before showDialog(2).
        owner.editingTrackInfo = true;
        // Removing the dialog right before showing it makes showDialog build it afresh from the
        // new fields.
        owner.resetTrackInfoDialog();
        owner.showDialog(AudioActivity.DIALOG_TRACK_INFO);
    }
}
