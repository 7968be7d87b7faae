/*
 * Receives results from a Dialogs dialog opened for one AudioItem: a chosen entry is passed with
 * the item to the activity's addToEntry, and text typed into the dialog is stored in the
 * activity's dialogInput field.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

import android.content.DialogInterface;

final class Audio368724ResultListener implements Dialogs.ResultListener {
    final Audio368724 activity;
    final AudioItem item;

    Audio368724ResultListener(final Audio368724 _activity, final AudioItem _item) {
        this.activity = _activity;
        this.item = _item;
    }

    @Override
    public final void onEntrySelected(final AudioEntry entry) {
        this.activity.addToEntry(this.item, entry);
    }

    @Override
    public final void onResult(final String s, final int n) {
        // Only the positive (-1) and neutral (-3) buttons keep the text
        if (n != DialogInterface.BUTTON_NEUTRAL && n != DialogInterface.BUTTON_POSITIVE) {
            return;
        }
        this.activity.dialogInput = s;
    }
}
