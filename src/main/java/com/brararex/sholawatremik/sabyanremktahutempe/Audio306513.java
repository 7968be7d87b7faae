/*
 * Subclass of AudioActivity that reads and writes its playlist as the loaded playlist of
 * Audio306513_PlaylistManager. Its other overrides are factories that bind a fresh listener,
 * callback or runnable to this activity and, where given, the AudioItem. getDialogText hands back
 * whatever dialogText holds, which is null until something assigns it.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

import android.content.Intent;

/**
 * Audio page 306513: its playlist through Audio306513_PlaylistManager and its own helpers.
 */
public class Audio306513 extends AudioActivity
{
	String dialogText;
	/**
	 * updateTrackInfoDialog passes these to setTrackInfo in this order, so they must be assigned
	 * before it is called.
	 */
	String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackPath;
	boolean trackInfoReady;

	void updateTrackInfoDialog()
	{
		setTrackInfo(trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackPath);
	}

	/**
	 * After removeDialog, the next showDialog for the track info dialog creates the dialog anew
	 * from the current state.
	 */
	void resetTrackInfoDialog()
	{
		removeDialog(DIALOG_TRACK_INFO);
	}

	@Override
	protected Intent createLoadIntent(String filename)
	{
		return Audio306513_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	protected String getActionPrefix()
	{
		return Audio306513_PlaylistManager.getActionPrefix();
	}

	@Override
	protected Playlist getCurrentPlaylist()
	{
		return Audio306513_PlaylistManager.getLoadedPlaylist();
	}

	@Override
	protected void setCurrentPlaylist(Playlist playlist)
	{
		Audio306513_PlaylistManager.setLoadedPlaylist(playlist);
	}

	@Override
	protected String getDialogText()
	{
		return dialogText;
	}

	@Override
	protected Dialogs.ResultListener createResultListener(AudioItem item)
	{
		return new AudioResultListener(this, item);
	}

	@Override
	protected TrackInfoCallback createTrackInfoCallback(AudioItem item)
	{
		return new AudioTrackInfoCallback(this, item);
	}

	@Override
	protected Runnable createTrackInfoFallback(AudioItem item)
	{
		return new AudioShowTrackRunnable(this, item);
	}

	@Override
	protected Runnable createTrackInfoError()
	{
		return new AudioTrackInfoErrorRunnable(this);
	}
}
