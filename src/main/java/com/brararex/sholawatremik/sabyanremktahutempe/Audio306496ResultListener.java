/*
 * Listener made for one AudioItem. It adds that item to a selected entry and may keep dialog text
 * in the owner's lastDialogInput.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

import android.content.DialogInterface;

final class Audio306496ResultListener implements Dialogs.ResultListener {
	final Audio306496 owner;
	final AudioItem item;
	
	Audio306496ResultListener(final Audio306496 owner, final AudioItem item) {
		this.owner = owner;

		this.item = item;		
	}
	
	@Override
	public final void onEntrySelected(final AudioEntry entry) {
		owner.addToEntry(item, entry);
	}
	
	@Override
	public final void onResult(final String s, final int which) {
		// Positive and neutral both keep the text in lastDialogInput. Negative, or any other
		// value, leaves the previous input unchanged.
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
		case DialogInterface.BUTTON_NEUTRAL:
			// For example, onResult("Road", BUTTON_NEUTRAL) makes getDialogText return "Road".
			owner.lastDialogInput = s;
			break;
			
		case DialogInterface.BUTTON_NEGATIVE:
			break;
		}
	}
};
