/*
 * Listener created by createResultListener for one item.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

import android.content.DialogInterface;

/**
 * Dialog listener bound to the one item given at construction.
 */
final class Audio306503ResultListener
    implements Dialogs.ResultListener {

    final Audio306503 audio;
    final AudioItem item;

    @Override
    public final void onEntrySelected(AudioEntry audioentry) {
        // Goes through onEntryChosen, which calls addToEntry with the bound item first.
        audio.onEntryChosen(item, audioentry);
    }

    @Override
    public final void onResult(String s, int i) {
        // Only results -3 and -1 store the text; any other value leaves pendingText unchanged.
        if (i == DialogInterface.BUTTON_NEUTRAL || i == DialogInterface.BUTTON_POSITIVE)
            audio.pendingText = s;
    }

    /**
     * Binds the activity and the item that the methods above rely on. Both fields are final.
     */
    Audio306503ResultListener(Audio306503 audio306503, AudioItem audioitem) {
        audio = audio306503;
        item = audioitem;
    }
}
