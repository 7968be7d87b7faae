/*
 * Runnable that closes the progress dialog on an Audio306511 and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

import android.widget.Toast;

final class UnableToGetInfoRunnable
  implements Runnable
{
    private static final int PROGRESS_DIALOG = 3;

    final Audio306511 audio;

    UnableToGetInfoRunnable( Audio306511 audio )
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog( PROGRESS_DIALOG );

        Toast.makeText( audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG ).show();
    }
}
