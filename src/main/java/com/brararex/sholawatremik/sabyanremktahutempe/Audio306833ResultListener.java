/*
 * Holds one Audio306833 and one AudioItem. A chosen entry is passed to handleEntrySelected with
 * that item, and onResult stores the text in lastDialogInput for getDialogText.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

import android.content.DialogInterface;

/**
 * Routes dialog results back to the activity for one track item.
 */
final class Audio306833ResultListener implements Dialogs.ResultListener
{
  final Audio306833 outer;
  final AudioItem item;

  Audio306833ResultListener(Audio306833 activity, AudioItem trackItem)
  {
    this.outer = activity;
    this.item = trackItem;
  }

  @Override
  public final void onEntrySelected(AudioEntry entry)
  {
    this.outer.handleEntrySelected(this.item, entry);
  }

  @Override
  public final void onResult(String text, int button)
  {
    // only the positive (-1) and neutral (-3) buttons keep the text
    if (button != DialogInterface.BUTTON_NEUTRAL && button != DialogInterface.BUTTON_POSITIVE) {
      // Returning early keeps the earlier text in place.
      return;
    }
    this.outer.lastDialogInput = text;
  }
}
