/*
 * Listener made for one AudioItem. A selected entry receives that same item through addToEntry,
 * and a qualifying dialog result stores its text in the activity's dialogText.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

import android.content.DialogInterface;

final class Audio306492ResultListener
	implements Dialogs.ResultListener
{
	private final Audio306492 audio;
	private final AudioItem item;
	
	Audio306492ResultListener(Audio306492 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void onEntrySelected(AudioEntry pitem)
	{
		audio.addToEntry(item, pitem);
	}
	
	@Override
	public void onResult(String message, int code)
	{
		// Only codes -3 and -1 record the message for the activity. Every other code is ignored.
		switch (code)
		{
			case DialogInterface.BUTTON_NEUTRAL:
			case DialogInterface.BUTTON_POSITIVE:
				// For example, onResult("Mix", BUTTON_POSITIVE) makes getDialogText return "Mix".
				audio.dialogText = message;
				break;
		}
	}
}
