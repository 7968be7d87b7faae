/*
 * Runnable handed out by createTrackInfoFallback for one item, used when the track-info dialog
 * must open without fetched tags.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

/**
 * Like the track-info callback but with no info: all tag fields start empty. Here the old dialog is dropped
 * before the fields are filled.
 */
final class Audio306498TrackInfoFallback implements Runnable {
    final Audio306498 owner;
    final AudioItem audioItem;

    Audio306498TrackInfoFallback(Audio306498 audio306498, AudioItem item) {
        owner = audio306498;
        audioItem = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(AudioActivity.DIALOG_FETCH_TRACK_INFO);
        owner.stopTrackInfoFetch();
        owner.resetTrackInfoDialog();
        // Path and title still come from the item, so the dialog shows at least those two values.
        owner.editPath = audioItem.path;
        owner.editArtist = "";
        owner.editAlbum = "";
        owner.editGenre = "";
        owner.editComment = "";
        owner.editTitle = audioItem.title;
        owner.updateTrackInfoDialog();
        // Set after updateTrackInfoDialog and before showDialog, in the same order as the
        // callback.
        owner.editingTrackInfo = true;
        owner.showDialog(AudioActivity.DIALOG_TRACK_INFO);
    }
}
