/*
 * Shows the track info dialog for one item without fetched details. After removing the fetch
 * dialog and stopping the fetch, it blanks title, artist, album and comment and fills only the
 * name and location from the item.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

final class ItemTrackInfoFallback implements Runnable {
    final Audio306497 audioActivity;
    final AudioItem audioItem;

    ItemTrackInfoFallback(Audio306497 activity, AudioItem item) {
        audioActivity = activity;
        audioItem = item;
    }

    @Override
    public final void run() {
        audioActivity.removeDialog(AudioActivity.DIALOG_FETCH_TRACK_INFO);
        audioActivity.stopTrackInfoFetch();
        // Unlike ItemTrackInfoCallback, the dialog is reset here before the fields are set.
        audioActivity.resetTrackInfoDialog();
        audioActivity.trackInfoName = audioItem.title;
        audioActivity.trackInfoTitle = "";
        audioActivity.trackInfoArtist = "";
        audioActivity.trackInfoAlbum = "";
        audioActivity.trackInfoComment = "";
        audioActivity.trackInfoLocation = audioItem.path;
        audioActivity.updateTrackInfoDialog();
        audioActivity.trackInfoDialogPending = true;
        audioActivity.showDialog(AudioActivity.DIALOG_TRACK_INFO);
    }
}
