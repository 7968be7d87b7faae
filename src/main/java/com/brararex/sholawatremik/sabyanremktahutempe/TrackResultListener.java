/*
 * Dialog listener for one item: it keeps the entered text only for the neutral or positive button,
 * and hands any chosen AudioEntry to applyTrackEntry together with the item.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

import android.content.DialogInterface;

final class TrackResultListener
  implements Dialogs.ResultListener
{
  private final Audio327159 audio;
  private final AudioItem item;

  TrackResultListener(Audio327159 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onResult(String text, int button)
  {
    // BUTTON_POSITIVE is -1 and BUTTON_NEUTRAL is -3; every other value, including BUTTON_NEGATIVE
    // (-2), returns without storing text.
    switch (button)
    {
    case -2:
    case 0:
    case 1:
    case 2:
    default:
      return;
    case DialogInterface.BUTTON_NEUTRAL:
    case DialogInterface.BUTTON_POSITIVE:
      this.audio.dialogText = text;
    }
  }

  @Override
  public final void onEntrySelected(AudioEntry entry)
  {
    this.audio.applyTrackEntry(this.item, entry);
  }
}
