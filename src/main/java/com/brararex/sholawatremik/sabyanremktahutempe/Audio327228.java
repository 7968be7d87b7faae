/*
 * Subclass of AudioActivity that keeps its playlist in Audio327228_PlaylistManager.
 * Audio327228ResultListener writes dialogText, which getDialogText returns.
 * Audio327228TrackInfoCallback and Audio327228TrackInfoFallback fill the info fields, call
 * updateTrackInfoDialog and resetTrackInfoDialog, set showingTrackInfo and show the track info
 * dialog. Audio327228TrackInfoErrorRunnable only drops the fetch dialog and shows a toast.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

import android.content.Intent;

/**
 * Audio page 327228: its playlist through Audio327228_PlaylistManager and its own helpers.
 */
public class Audio327228 extends AudioActivity
{
	String dialogText;
	/**
	 * infoFileName receives the item's path in both the callback and the fallback, and all six
	 * fields go to setTrackInfo in this order.
	 */
	String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoFileName;
	boolean showingTrackInfo;

	void updateTrackInfoDialog()
	{
		setTrackInfo(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoFileName);
	}

	/**
	 * The next showDialog for the track info dialog then builds it anew.
	 */
	void resetTrackInfoDialog()
	{
		removeDialog(DIALOG_TRACK_INFO);
	}

	@Override
	protected Intent createLoadIntent(String filename)
	{
		return Audio327228_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	protected String getActionPrefix()
	{
		return Audio327228_PlaylistManager.getActionPrefix();
	}

	@Override
	protected Playlist getCurrentPlaylist()
	{
		return Audio327228_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected void setCurrentPlaylist(Playlist playlist)
	{
		Audio327228_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	protected String getDialogText()
	{
		return dialogText;
	}

	@Override
	protected Dialogs.ResultListener createResultListener(AudioItem item)
	{
		return new Audio327228ResultListener(this, item);
	}

	@Override
	protected TrackInfoCallback createTrackInfoCallback(AudioItem item)
	{
		return new Audio327228TrackInfoCallback(this, item);
	}

	@Override
	protected Runnable createTrackInfoFallback(AudioItem item)
	{
		return new Audio327228TrackInfoFallback(this, item);
	}

	@Override
	protected Runnable createTrackInfoError()
	{
		return new Audio327228TrackInfoErrorRunnable(this);
	}
}
