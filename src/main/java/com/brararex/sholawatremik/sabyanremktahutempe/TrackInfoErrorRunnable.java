/*
 * Reports a failed track-info fetch: it removes the fetch-progress dialog and shows a long toast
 * with the unable_to_get_track_info string.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

import android.widget.Toast;

final class TrackInfoErrorRunnable
  implements Runnable
{
  private final Audio327159 audio;

  TrackInfoErrorRunnable(Audio327159 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(AudioActivity.DIALOG_FETCH_TRACK_INFO);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
