/*
 * Routes one dialog's results back to the activity for a given item: entered text is stored in the
 * activity's dialogInput, and a selected entry makes the activity add the item to that entry.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

import android.content.DialogInterface;

final class ItemResultListener implements Dialogs.ResultListener {
    final Audio306497 audio;
    final AudioItem item;

    ItemResultListener(Audio306497 activity, AudioItem audioItem) {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(String text, int button) {
        // only the positive and neutral dialog buttons keep the text
        if (button == DialogInterface.BUTTON_NEUTRAL || button == DialogInterface.BUTTON_POSITIVE) {
            audio.dialogInput = text;
        }
    }

    @Override
    public final void onEntrySelected(AudioEntry entry) {
        audio.addToEntry(item, entry);
    }
}
