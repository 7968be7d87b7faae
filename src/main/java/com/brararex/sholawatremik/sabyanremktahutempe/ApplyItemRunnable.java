/*
 * Runnable that swaps the progress dialog on an Audio306511 for the track dialog, showing one
 * AudioItem's title and path.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

final class ApplyItemRunnable
  implements Runnable
{
    private static final int TRACK_DIALOG = 2;

    private static final int PROGRESS_DIALOG = 3;

    final Audio306511 audio;

    final AudioItem item;

    ApplyItemRunnable( Audio306511 audio, AudioItem item )
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog( PROGRESS_DIALOG );
        audio.clearTrackInfo();
        audio.prepareDialog();
        audio.trackName = item.title;
        // Artist, album, genre and comment are blanked because only the item itself is used here.
        audio.trackArtist = audio.trackAlbum = audio.trackGenre = audio.trackComment = "";
        audio.trackPath = item.path;
        audio.updateDisplay();
        audio.showingTrackInfo = true;
        audio.showDialog( TRACK_DIALOG );
    }
}
