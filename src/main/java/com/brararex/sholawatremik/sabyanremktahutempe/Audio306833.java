/*
 * Subclass of AudioActivity that keeps its playlist in Audio306833_PlaylistManager.
 * Audio306833ResultListener writes lastDialogInput, which getDialogText returns, and sends entry
 * picks through handleEntrySelected. Audio306833TrackInfoCallback fills the info fields and calls
 * cancelTrackInfoTimeout, updateTrackInfoDialog and resetTrackInfoDialog. It then sets
 * trackInfoShown and shows the track info dialog.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

import android.content.Intent;

/**
 * Audio page 306833: its playlist through Audio306833_PlaylistManager and its own helpers.
 */
public class Audio306833 extends AudioActivity
{
	String lastDialogInput;
	/**
	 * infoDescription is the sixth setTrackInfo argument and is filled from the item's description
	 * rather than its path.
	 */
	String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription;
	boolean trackInfoShown;

	void handleEntrySelected(AudioItem item, AudioEntry entry)
	{
		addToEntry(item, entry);
	}

	void updateTrackInfoDialog()
	{
		setTrackInfo(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription);
	}

	/**
	 * Calls stopTrackInfoFetch and nothing else.
	 */
	void cancelTrackInfoTimeout()
	{
		stopTrackInfoFetch();
	}

	/**
	 * After removeDialog, the next showDialog rebuilds the track info dialog from the current
	 * fields.
	 */
	void resetTrackInfoDialog()
	{
		removeDialog(DIALOG_TRACK_INFO);
	}

	@Override
	protected Intent createLoadIntent(String filename)
	{
		return Audio306833_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	protected String getActionPrefix()
	{
		return Audio306833_PlaylistManager.getActionPrefix();
	}

	@Override
	protected Playlist getCurrentPlaylist()
	{
		return Audio306833_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected void setCurrentPlaylist(Playlist playlist)
	{
		Audio306833_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	protected String getDialogText()
	{
		return lastDialogInput;
	}

	@Override
	protected Dialogs.ResultListener createResultListener(AudioItem item)
	{
		return new Audio306833ResultListener(this, item);
	}

	@Override
	protected TrackInfoCallback createTrackInfoCallback(AudioItem item)
	{
		return new Audio306833TrackInfoCallback(this, item);
	}

	@Override
	protected Runnable createTrackInfoFallback(AudioItem item)
	{
		return new AudioShowRunnable(this, item);
	}

	@Override
	protected Runnable createTrackInfoError()
	{
		return new AudioToastRunnable(this);
	}
}
