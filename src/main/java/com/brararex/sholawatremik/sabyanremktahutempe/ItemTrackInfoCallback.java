/*
 * Receives fetched track info for one item and shows it in the activity's track info dialog.
 * Title, artist and album come from the result, or are blank when the result is null, and the name
 * and location come from the item.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

final class ItemTrackInfoCallback implements TrackInfoCallback {
    final Audio306497 audio;
    final AudioItem item;

    ItemTrackInfoCallback(Audio306497 activity, AudioItem audioItem) {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The fetch dialog is removed and the fetch stopped before any field is filled.
        audio.removeDialog(AudioActivity.DIALOG_FETCH_TRACK_INFO);
        audio.stopTrackInfoFetch();
        audio.trackInfoName = item.title;
        if (trackInfo != null) {
            audio.trackInfoTitle = trackInfo.title;
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
        } else {
            audio.trackInfoTitle = "";
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
        }
        audio.trackInfoComment = "";
        audio.trackInfoLocation = item.path;
        audio.updateTrackInfoDialog();
        audio.trackInfoDialogPending = true;
        audio.resetTrackInfoDialog();
        audio.showDialog(AudioActivity.DIALOG_TRACK_INFO);
    }
}
