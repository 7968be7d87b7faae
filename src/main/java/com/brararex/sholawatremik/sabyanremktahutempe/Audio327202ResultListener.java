/*
 * Stores neutral or positive dialog text on the bound Audio327202, where getDialogText returns it.
 * A chosen entry is forwarded with the bound item to addToEntry.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

import android.content.DialogInterface;

/**
 * Bound to one Audio327202 and AudioItem. A selected playlist item is passed on together with that
 * item.
 */
final class Audio327202ResultListener implements Dialogs.ResultListener {
    final Audio327202 audio;
    final AudioItem item;

    Audio327202ResultListener(final Audio327202 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onEntrySelected(final AudioEntry playlistItem) {
        this.audio.addToEntry(this.item, playlistItem);
    }

    @Override
    public final void onResult(final String s, final int n) {
        // Only results -3 and -1 keep the dialog text. Any other result leaves dialogText as it
        // was.
        if (n != DialogInterface.BUTTON_NEUTRAL && n != DialogInterface.BUTTON_POSITIVE) {
            return;
        }
        // The text overwrites any earlier value, with null if s is null.
        this.audio.dialogText = s;
    }
}
