/*
 * Subclass of AudioActivity whose playlist lives in Audio306511_PlaylistManager and is read and
 * written through the getCurrentPlaylist and setCurrentPlaylist overrides. The remaining overrides
 * are factories that bind a new listener, callback or runnable to this activity and, where given,
 * the AudioItem. Audio306511ResultListener writes pendingName back here, and getDialogText returns
 * it.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

import android.content.Intent;

/**
 * Audio page 306511: its playlist through Audio306511_PlaylistManager and its own helpers.
 */
public class Audio306511 extends AudioActivity
{
	String pendingName;
	/**
	 * updateDisplay passes these to setTrackInfo as name, artist, album, genre, comment, path, so
	 * they must be filled before it is called.
	 */
	String trackName, trackArtist, trackAlbum, trackGenre, trackComment, trackPath;
	boolean showingTrackInfo;

	void updateDisplay()
	{
		setTrackInfo(trackName, trackArtist, trackAlbum, trackGenre, trackComment, trackPath);
	}

	void clearTrackInfo()
	{
		stopTrackInfoFetch();
	}

	/**
	 * After removeDialog, the next showDialog for the track info dialog builds it again.
	 */
	void prepareDialog()
	{
		removeDialog(DIALOG_TRACK_INFO);
	}

	@Override
	protected Intent createLoadIntent(String filename)
	{
		return Audio306511_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	protected String getActionPrefix()
	{
		return Audio306511_PlaylistManager.getActionPrefix();
	}

	@Override
	protected Playlist getCurrentPlaylist()
	{
		return Audio306511_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected void setCurrentPlaylist(Playlist playlist)
	{
		Audio306511_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	protected String getDialogText()
	{
		return pendingName;
	}

	@Override
	protected Dialogs.ResultListener createResultListener(AudioItem item)
	{
		return new Audio306511ResultListener(this, item);
	}

	@Override
	protected TrackInfoCallback createTrackInfoCallback(AudioItem item)
	{
		return new TrackInfoLoadCallback(this, item);
	}

	@Override
	protected Runnable createTrackInfoFallback(AudioItem item)
	{
		return new ApplyItemRunnable(this, item);
	}

	@Override
	protected Runnable createTrackInfoError()
	{
		return new UnableToGetInfoRunnable(this);
	}
}
