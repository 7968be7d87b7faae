/*
 * Replaces the track-info fetch dialog with a long toast saying the track info could not be
 * obtained.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

import android.widget.Toast;

final class AudioToastRunnable
  implements Runnable
{
  final Audio306833 outer;

  AudioToastRunnable(Audio306833 activity)
  {
    this.outer = activity;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(AudioActivity.DIALOG_FETCH_TRACK_INFO);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
