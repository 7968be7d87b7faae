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
    this.audio.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
