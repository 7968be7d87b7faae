/*
 * Listener created by createResultListener. Besides passing entries on, it records dialog text
 * that getDialogText later returns.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

import android.content.DialogInterface;

/**
 * Listener bound to one AudioItem, so a loaded item is passed to the activity together with the
 * item that requested it.
 */
final class Audio306499ResultListener implements Dialogs.ResultListener {
    final Audio306499 activity;
    final AudioItem item;
    
    Audio306499ResultListener(final Audio306499 audio306499, final AudioItem item) {
        this.activity = audio306499;
        this.item = item;
    }
    
    @Override
    public final void onEntrySelected(final AudioEntry playlistItem) {
        // The bound item goes first and the selected entry second.
        this.activity.addToEntry(this.item, playlistItem);
    }
    
    @Override
    public final void onResult(final String message, final int code) {
        // Only codes -3 and -1 are remembered
        if (code != DialogInterface.BUTTON_NEUTRAL && code != DialogInterface.BUTTON_POSITIVE) {
            // For other codes, dialogText keeps its previous value.
            return;
        }
        // For example, onResult("Mix", BUTTON_NEUTRAL) stores "Mix", and a later onResult("Other",
        // BUTTON_NEGATIVE) leaves "Mix" in place.
        this.activity.dialogText = message;
    }
}
