/*
 * Bound to one Audio327228 and one AudioItem. The neutral and positive results write the text into
 * dialogText, which getDialogText returns, and entry picks go to addToEntry.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

import android.content.DialogInterface;

final class Audio327228ResultListener implements Dialogs.ResultListener {
    final Audio327228 audio;
    final AudioItem item;

    Audio327228ResultListener(Audio327228 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onEntrySelected(AudioEntry entry) {
        // Forwards the chosen entry together with the item this listener was created for.
        audio.addToEntry(item, entry);
    }

    /**
     * The parameter named audioEntryListKey holds the dialog text, and it is stored as is.
     */
    @Override
    public final void onResult(String audioEntryListKey, int which) {
        // -3 and -1 are the neutral and positive dialog buttons
        if (which == DialogInterface.BUTTON_NEUTRAL || which == DialogInterface.BUTTON_POSITIVE) {
            // Any other button leaves dialogText unchanged.
            audio.dialogText = audioEntryListKey;
        }
    }
}
