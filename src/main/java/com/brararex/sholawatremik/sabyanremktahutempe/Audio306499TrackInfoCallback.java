/*
 * Turns a finished track-info fetch for one item into the activity's info fields and reopens the
 * track-info dialog with them.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

final class Audio306499TrackInfoCallback implements TrackInfoCallback {
    final Audio306499 activity;
    final AudioItem item;
    
    Audio306499TrackInfoCallback(final Audio306499 audio306499, final AudioItem item) {
        this.activity = audio306499;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.activity.removeDialog(AudioActivity.DIALOG_FETCH_TRACK_INFO);
        this.activity.stopTrackInfoFetch();
        // Title and path always come from the item, whether or not info arrived.
        this.activity.infoTitle = this.item.title;
        // With no track info, the fields are cleared so values from a previously shown track do
        // not appear.
        if (trackInfo != null) {
            // Copied as given, so a null value inside non-null trackInfo stays null.
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoGenre = trackInfo.genre;
        }
        else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }
        this.activity.infoComment = "";
        this.activity.infoPath = this.item.path;
        this.activity.updateTrackInfoDialog();
        // Set before showDialog(2) so the flag is already true when the dialog is built.
        this.activity.showingTrackInfo = true;
        // Removing the dialog right before showing it makes showDialog build it again from the new
        // fields instead of reusing an earlier one.
        this.activity.resetTrackInfoDialog();
        this.activity.showDialog(AudioActivity.DIALOG_TRACK_INFO);
    }
}
