/*
 * Holds one audio page's dialog input and track-info fields for its helper objects, with the
 * playlist behind static calls on Audio306496_PlaylistManager. Load intents come from that
 * manager's buildLoadIntent. Each factory method binds a helper to this instance. Those helpers
 * fill the trackInfo fields, call updateTrackInfoDialog, set trackInfoRequested and reopen the
 * dialog. getDialogText returns the input the result listener last kept.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

import android.content.Intent;

/**
 * Audio page 306496: its playlist through Audio306496_PlaylistManager and its own helpers.
 */
public class Audio306496 extends AudioActivity
{
	String lastDialogInput;
	/**
	 * trackInfoYear goes into the fourth slot of setTrackInfo, the slot where the sibling pages
	 * pass a genre.
	 */
	String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoComment, trackInfoPath;
	boolean trackInfoRequested;

	void updateTrackInfoDialog()
	{
		setTrackInfo(trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoComment, trackInfoPath);
	}

	void resetTrackInfoDialog()
	{
		removeDialog(DIALOG_TRACK_INFO);
	}

	@Override
	protected Intent createLoadIntent(String filename)
	{
		return Audio306496_PlaylistManager.buildLoadIntent(this, filename);
	}

	@Override
	protected String getActionPrefix()
	{
		return Audio306496_PlaylistManager.getActionPrefix();
	}

	@Override
	protected Playlist getCurrentPlaylist()
	{
		return Audio306496_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected void setCurrentPlaylist(Playlist playlist)
	{
		Audio306496_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	protected String getDialogText()
	{
		return lastDialogInput;
	}

	@Override
	protected Dialogs.ResultListener createResultListener(AudioItem item)
	{
		return new Audio306496ResultListener(this, item);
	}

	@Override
	protected TrackInfoCallback createTrackInfoCallback(AudioItem item)
	{
		return new Audio306496TrackInfoCallback(this, item);
	}

	@Override
	protected Runnable createTrackInfoFallback(AudioItem item)
	{
		return new Audio306496TrackInfoFallback(this, item);
	}

	@Override
	protected Runnable createTrackInfoError()
	{
		return new Audio306496TrackInfoErrorRunnable(this);
	}
}
