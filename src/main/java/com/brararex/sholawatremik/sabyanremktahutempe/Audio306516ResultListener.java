package com.brararex.sholawatremik.sabyanremktahutempe;

import android.content.DialogInterface;

final class Audio306516ResultListener implements Dialogs.ResultListener
{
	final Audio306516 outer;
	final AudioItem item;

	Audio306516ResultListener(Audio306516 paramAudio306516, AudioItem paramAudioItem)
	{
		outer = paramAudio306516;
		item = paramAudioItem;
	}

	@Override
	public final void onEntrySelected(AudioEntry paramPlaylistItem)
	{
		this.outer.addToEntry(this.item, paramPlaylistItem);
	}

	@Override
	public final void onResult(String paramString, int paramInt)
	{
		// Only error codes -3 and -1 record the message on outer; every other code is ignored.
		if ((paramInt == DialogInterface.BUTTON_NEUTRAL) || (paramInt == DialogInterface.BUTTON_POSITIVE))
		{
			this.outer.errorMessage = paramString;
		}
	}
}
