/*
 * Holds one audio page's dialog text and info fields for its helper objects, with the playlist
 * behind static calls on Audio306499_PlaylistManager. The factory methods bind each helper to this
 * instance. The callback and fallback fill the info fields, call updateTrackInfoDialog, set
 * showingTrackInfo and reopen the track-info dialog. The listener stores dialogText for
 * getDialogText.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

import android.content.Intent;

/**
 * Audio page 306499: its playlist through Audio306499_PlaylistManager and its own helpers.
 */
public class Audio306499 extends AudioActivity
{
	String dialogText;
	/**
	 * Package-private so the helpers can write them. updateTrackInfoDialog passes all six to
	 * setTrackInfo in this order.
	 */
	String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath;
	boolean showingTrackInfo;

	void updateTrackInfoDialog()
	{
		setTrackInfo(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath);
	}

	void resetTrackInfoDialog()
	{
		removeDialog(DIALOG_TRACK_INFO);
	}

	@Override
	protected Intent createLoadIntent(String filename)
	{
		return Audio306499_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	protected String getActionPrefix()
	{
		return Audio306499_PlaylistManager.getActionPrefix();
	}

	@Override
	protected Playlist getCurrentPlaylist()
	{
		return Audio306499_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected void setCurrentPlaylist(Playlist playlist)
	{
		Audio306499_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	protected String getDialogText()
	{
		return dialogText;
	}

	@Override
	protected Dialogs.ResultListener createResultListener(AudioItem item)
	{
		return new Audio306499ResultListener(this, item);
	}

	@Override
	protected TrackInfoCallback createTrackInfoCallback(AudioItem item)
	{
		return new Audio306499TrackInfoCallback(this, item);
	}

	@Override
	protected Runnable createTrackInfoFallback(AudioItem item)
	{
		return new Audio306499TrackInfoFallback(this, item);
	}

	@Override
	protected Runnable createTrackInfoError()
	{
		return new Audio306499TrackInfoErrorRunnable(this);
	}
}
