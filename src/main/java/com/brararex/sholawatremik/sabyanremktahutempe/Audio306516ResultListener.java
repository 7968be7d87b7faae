/*
 * Listener bound to one Audio306516 and one AudioItem. A neutral or positive button stores the
 * text in dialogText for getDialogText, and a selected AudioEntry goes to addToEntry with the
 * bound item.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

import android.content.DialogInterface;

final class Audio306516ResultListener implements Dialogs.ResultListener
{
	final Audio306516 outer;
	final AudioItem item;

	Audio306516ResultListener(Audio306516 audio, AudioItem audioItem)
	{
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onEntrySelected(AudioEntry paramPlaylistItem)
	{
		this.outer.addToEntry(this.item, paramPlaylistItem);
	}

	@Override
	public final void onResult(String text, int button)
	{
		// Only error codes -3 and -1 record the message on outer; every other code is ignored.
		if ((button == DialogInterface.BUTTON_NEUTRAL) || (button == DialogInterface.BUTTON_POSITIVE))
		{
			// Overwrites any earlier text.
			this.outer.dialogText = text;
		}
	}
}
