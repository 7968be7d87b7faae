package com.brararex.sholawatremik.sabyanremktahutempe;

import android.content.DialogInterface;

/**
 callback when text entered in dialog, or button is clicked.
 */
final class AudioEntryResultListener implements Dialogs.ResultListener {
	/**
	 * Owner activity whose enteredText field receives the typed text.
	 */
	final Audio367665 owner;
	final AudioItem item;
	AudioEntryResultListener(Audio367665 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onEntrySelected(AudioEntry entry) {
		this.owner.applyAudioEntry(this.item, entry);
	}

	/**
	 callback when text entered in dialog, or button is clicked.
	 */
	@Override
	public final void onResult(String strEntered, int whichButton) {
		// neutral or positive button
		if (whichButton == DialogInterface.BUTTON_NEUTRAL || whichButton == DialogInterface.BUTTON_POSITIVE) {
			// Any other button, such as negative, leaves enteredText unchanged.
			this.owner.enteredText = strEntered;
		}
	}
}
