/*
 * Listener built for one AudioItem by createResultListener.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

import android.content.DialogInterface;

/**
 * Passes the playlist chosen for audioItem back to owner.
 */
final class Audio306498ResultListener implements Dialogs.ResultListener {
    final Audio306498 owner;
    final AudioItem audioItem;

    Audio306498ResultListener(Audio306498 audio306498, AudioItem item) {
        owner = audio306498;
        audioItem = item;
    }

    @Override
    public final void onEntrySelected(AudioEntry playlistItem) {
        // The bound audioItem goes first and the chosen entry second, the same argument order as
        // the other pages' listeners.
        owner.addToEntry(audioItem, playlistItem);
    }

    @Override
    public final void onResult(String s, int flags) {
        // The name is kept only for flags -3 or -1; any other value ignores it.
        if (flags == DialogInterface.BUTTON_NEUTRAL ||
                flags == DialogInterface.BUTTON_POSITIVE) {
            // For example, onResult("Road", BUTTON_POSITIVE) makes getDialogText return "Road",
            // while a later BUTTON_NEGATIVE result keeps it.
            owner.newPlaylistName = s;
        }
    }

}
