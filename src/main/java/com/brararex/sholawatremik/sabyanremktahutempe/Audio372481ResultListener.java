/*
 * Links the entry chooser to one Audio372481 page and one item. A chosen entry makes the page add
 * the item to it through addToEntry. Text confirmed in the dialog is kept in the page's
 * dialogText, which getDialogText hands to the next chooser.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

import android.content.DialogInterface;

/**
 * Listener for a dialog about one item. Its result is passed to the outer activity together with
 * that item.
 */
final class Audio372481ResultListener implements Dialogs.ResultListener {
    final AudioItem item;
    final Audio372481 outer;

    Audio372481ResultListener(final Audio372481 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onEntrySelected(final AudioEntry audioEntry) {
        outer.addToEntry(item, audioEntry);
    }

    @Override
    public final void onResult(final String s, final int n) {
        // Only the neutral (-3) and positive (-1) buttons keep the text
        if (n == DialogInterface.BUTTON_NEUTRAL || n == DialogInterface.BUTTON_POSITIVE) {
            // Any other button, such as negative (-2), leaves the previous dialogText unchanged.
            outer.dialogText = s;
        }
    }
}
