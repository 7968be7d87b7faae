/*
 * Connects dialog callbacks to an Audio306513 and an AudioItem. A selected entry is added to the
 * item, and dialog text is stored in audio.dialogText when the neutral or positive button confirms
 * it.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

import android.content.DialogInterface;

final class AudioResultListener implements Dialogs.ResultListener {

    final Audio306513 audio;
    final AudioItem item;

    AudioResultListener(Audio306513 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onEntrySelected(AudioEntry songEntry) {
        this.audio.addToEntry(item, songEntry);
    }

    @Override
    public final void onResult(String value, int which) {
        // only the neutral (-3) and positive (-1) buttons keep the value
        switch (which) {
            default:
                return;
            case DialogInterface.BUTTON_NEUTRAL:
            // Both cases fall through to the assignment below the switch.
            case DialogInterface.BUTTON_POSITIVE:
        }
        this.audio.dialogText = value;
    }
}
