/*
 * Subclass of AudioActivity that keeps its playlist as the loaded playlist of
 * Audio368724_PlaylistManager. Factory overrides bind Audio368724ResultListener,
 * Audio368724TrackInfoCallback, Audio368724UpdateRunnable and Audio368724ErrorRunnable to this
 * activity and, where given, the AudioItem. getDialogText returns dialogInput unchanged.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

import android.content.Intent;

/**
 * Audio page 368724: its playlist through Audio368724_PlaylistManager and its own helpers.
 */
public class Audio368724 extends AudioActivity
{
	String dialogInput;
	/**
	 * updateTrackInfoDialog passes these to setTrackInfo in this order, so they must be assigned
	 * before it runs.
	 */
	String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackPath;
	boolean editingTrack;

	void updateTrackInfoDialog()
	{
		setTrackInfo(trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackPath);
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
		return Audio368724_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	protected String getActionPrefix()
	{
		return Audio368724_PlaylistManager.getActionPrefix();
	}

	@Override
	protected Playlist getCurrentPlaylist()
	{
		// The manager's loaded playlist serves as this page's current one.
		return Audio368724_PlaylistManager.getLoadedPlaylist();
	}

	@Override
	protected void setCurrentPlaylist(Playlist playlist)
	{
		Audio368724_PlaylistManager.setLoadedPlaylist(playlist);
	}

	@Override
	protected String getDialogText()
	{
		return dialogInput;
	}

	@Override
	protected Dialogs.ResultListener createResultListener(AudioItem item)
	{
		return new Audio368724ResultListener(this, item);
	}

	@Override
	protected TrackInfoCallback createTrackInfoCallback(AudioItem item)
	{
		return new Audio368724TrackInfoCallback(this, item);
	}

	@Override
	protected Runnable createTrackInfoFallback(AudioItem item)
	{
		return new Audio368724UpdateRunnable(this, item);
	}

	@Override
	protected Runnable createTrackInfoError()
	{
		return new Audio368724ErrorRunnable(this);
	}
}
