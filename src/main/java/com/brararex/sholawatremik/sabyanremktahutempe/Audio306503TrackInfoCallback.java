/*
 * Turns a finished track-info fetch for one item into the activity's track fields, then reopens
 * the track-info dialog showing them.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

final class Audio306503TrackInfoCallback
    implements TrackInfoCallback {

    final Audio306503 audio;
    final AudioItem item;

    /**
     * A null trackinfo blanks artist, album and genre so values from the previous item are not
     * kept. comment is always cleared.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        audio.removeDialog(AudioActivity.DIALOG_FETCH_TRACK_INFO);
        // clearTrackInfo only stops the fetch. The lines below overwrite the fields; this call
        // does not clear them.
        audio.clearTrackInfo();
        audio.title = item.title;
        if (trackinfo != null) {
            // Copied as given, so a null value inside non-null trackinfo stays null.
            audio.artist = trackinfo.artist;
            audio.album = trackinfo.album;
            audio.genre = trackinfo.genre;
        } else
        {
            audio.artist = "";
            audio.album = "";
            audio.genre = "";
        }
        audio.comment = "";
        audio.url = item.path;
        audio.updateDisplay();
        audio.infoReady = true;
        // The old dialog is dropped only after all fields are set and infoReady is true.
        audio.resetTrackInfoDialog();
        audio.showDialog(AudioActivity.DIALOG_TRACK_INFO);
    }

    /**
     * Binds the activity and item used above. Both fields are final.
     */
    Audio306503TrackInfoCallback(Audio306503 audio306503, AudioItem audioitem) {
        audio = audio306503;
        item = audioitem;
    }
}
