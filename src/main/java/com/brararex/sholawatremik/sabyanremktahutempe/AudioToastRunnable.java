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
    this.outer.removeDialog(3);
    // The duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
}
