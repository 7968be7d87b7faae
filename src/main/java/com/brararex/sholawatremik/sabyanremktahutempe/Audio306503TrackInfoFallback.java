/*
 * Fills Audio306503's track fields without a lookup result: title and url come from the item's
 * title and path, and artist, album, genre and comment are set empty. Then the display is updated,
 * infoReady is set and the track info dialog is shown.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

/**
 * Sets the same fields as the track-info callback but with no info. Here playback is reset before
 * the fields are set.
 */
final class Audio306503TrackInfoFallback implements Runnable
{

   final Audio306503 audio;
    final AudioItem item;

    @Override
    public final void run() {
    audio.removeDialog(AudioActivity.DIALOG_FETCH_TRACK_INFO);
    audio.clearTrackInfo();
       // Unlike the track-info callback, the reset comes before the new title and url are in
       // place.
       audio.resetTrackInfoDialog();
        audio.title = item.title;
        audio.artist = "";
        audio.album = "";
        audio.genre = "";
        audio.comment = "";
        audio.url = item.path;
        // updateDisplay is called only after all six fields are assigned.
        audio.updateDisplay();
        // infoReady becomes true before showDialog is called.
        audio.infoReady = true;
        audio.showDialog(AudioActivity.DIALOG_TRACK_INFO);
    }

    Audio306503TrackInfoFallback(Audio306503 audio306503, AudioItem audioitem) {
        audio = audio306503;
        item = audioitem;
    }
}
