/*
 * Callback that, once track info arrives, swaps the progress dialog on an Audio306511 for the
 * track dialog, using the AudioItem's title and path and the info's artist, album and genre.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

final class TrackInfoLoadCallback
  implements TrackInfoCallback
{
    private static final int TRACK_DIALOG = 2;

    private static final int PROGRESS_DIALOG = 3;

    final Audio306511 audio;

    final AudioItem item;

    TrackInfoLoadCallback( Audio306511 audio, AudioItem item )
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo( TrackInfo track_info )
    {
        // Non-null info leaves the labeled block early and skips the blanking line. With null
        // info, artist, album and genre become empty strings, and the comment is blanked either
        // way.
        OUTER: {
            audio.removeDialog( PROGRESS_DIALOG );
            audio.clearTrackInfo();
            audio.trackName = item.title;
            if ( track_info != null )
            {
                audio.trackArtist = track_info.artist;
                audio.trackAlbum = track_info.album;
                audio.trackGenre = track_info.genre;
                break OUTER;
            }
            audio.trackArtist = audio.trackAlbum = audio.trackGenre = "";
        }
        audio.trackComment = "";
        audio.trackPath = item.path;
        audio.updateDisplay();
        audio.showingTrackInfo = true;
        audio.prepareDialog();
        audio.showDialog( TRACK_DIALOG );
    }
}
