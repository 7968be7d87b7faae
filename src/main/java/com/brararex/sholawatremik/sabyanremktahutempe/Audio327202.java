/*
 * Subclass of AudioActivity that keeps its playlist in Audio327202_PlaylistManager.
 * Audio327202ResultListener writes dialogText, which getDialogText returns.
 * Audio327202TrackInfoCallback and Audio327202TrackInfoFallback fill the info fields, call
 * updateTrackInfoDialog and resetTrackInfoDialog, set showTrackInfo and show the track info
 * dialog. Audio327202TrackInfoErrorRunnable only drops the fetch dialog and shows a toast.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

import android.content.Intent;

/**
 * Audio page 327202: its playlist through Audio327202_PlaylistManager and its own helpers.
 */
public class Audio327202 extends AudioActivity
{
	String dialogText;
	/**
	 * updateTrackInfoDialog passes these to setTrackInfo in this order, and infoPath holds the
	 * item's path.
	 */
	String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath;
	boolean showTrackInfo;

	void updateTrackInfoDialog()
	{
		setTrackInfo(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath);
	}

	/**
	 * Dropping the cached dialog makes the next showDialog build it from the current fields.
	 */
	void resetTrackInfoDialog()
	{
		removeDialog(DIALOG_TRACK_INFO);
	}

	@Override
	protected Intent createLoadIntent(String filename)
	{
		return Audio327202_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	protected String getActionPrefix()
	{
		return Audio327202_PlaylistManager.getActionPrefix();
	}

	@Override
	protected Playlist getCurrentPlaylist()
	{
		return Audio327202_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected void setCurrentPlaylist(Playlist playlist)
	{
		Audio327202_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	protected String getDialogText()
	{
		return dialogText;
	}

	@Override
	protected Dialogs.ResultListener createResultListener(AudioItem item)
	{
		return new Audio327202ResultListener(this, item);
	}

	@Override
	protected TrackInfoCallback createTrackInfoCallback(AudioItem item)
	{
		return new Audio327202TrackInfoCallback(this, item);
	}

	@Override
	protected Runnable createTrackInfoFallback(AudioItem item)
	{
		return new Audio327202TrackInfoFallback(this, item);
	}

	@Override
	protected Runnable createTrackInfoError()
	{
		return new Audio327202TrackInfoErrorRunnable(this);
	}
}
