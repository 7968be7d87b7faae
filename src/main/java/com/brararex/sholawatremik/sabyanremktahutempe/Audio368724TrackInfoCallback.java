/*
 * Handles arriving track info for one AudioItem by filling the activity's track fields and opening
 * the track-info dialog in editing mode. Title and path always come from the item; artist, album
 * and genre come from the TrackInfo, or are blanked when it is null, and the comment is always
 * cleared. The fetch dialog is removed and the fetch stopped before any field is set.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

final class Audio368724TrackInfoCallback implements TrackInfoCallback {
    final Audio368724 activity;
    final AudioItem item;

    Audio368724TrackInfoCallback(final Audio368724 _activity, final AudioItem _item) {
        this.activity = _activity;
        this.item = _item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(AudioActivity.DIALOG_FETCH_TRACK_INFO);
        this.activity.stopTrackInfoFetch();
        this.activity.trackTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
            this.activity.trackGenre = trackInfo.genre;
        }
        else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackGenre = "";
        }
        this.activity.trackComment = "";
        this.activity.trackPath = this.item.path;
        this.activity.updateTrackInfoDialog();
        this.activity.editingTrack = true;
        this.activity.resetTrackInfoDialog();
        this.activity.showDialog(AudioActivity.DIALOG_TRACK_INFO);
    }
}
