/*
 * Holds one audio page's playlist-name input and editable track fields, with the playlist behind
 * static calls on Audio306498_PlaylistManager. The factory methods build helpers for each item.
 * Those helpers fill the edit fields, call updateTrackInfoDialog, set editingTrackInfo and reopen
 * the track-info dialog.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

import android.content.Intent;

/**
 * Audio page 306498: its playlist through Audio306498_PlaylistManager and its own helpers.
 */
public class Audio306498 extends AudioActivity
{
	/**
	 * Starts null. The result listener stores text here on a positive or neutral result, and
	 * getDialogText returns it.
	 */
	String newPlaylistName;
	String editTitle, editArtist, editAlbum, editGenre, editComment, editPath;
	boolean editingTrackInfo;

	void updateTrackInfoDialog()
	{
		setTrackInfo(editTitle, editArtist, editAlbum, editGenre, editComment, editPath);
	}

	void resetTrackInfoDialog()
	{
		removeDialog(DIALOG_TRACK_INFO);
	}

	@Override
	protected Intent createLoadIntent(String filename)
	{
		return Audio306498_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	protected String getActionPrefix()
	{
		return Audio306498_PlaylistManager.getActionPrefix();
	}

	@Override
	protected Playlist getCurrentPlaylist()
	{
		// The current playlist maps to the manager's getLastPlaylist and setLastPlaylist pair.
		return Audio306498_PlaylistManager.getLastPlaylist();
	}

	@Override
	protected void setCurrentPlaylist(Playlist playlist)
	{
		Audio306498_PlaylistManager.setLastPlaylist(playlist);
	}

	@Override
	protected String getDialogText()
	{
		return newPlaylistName;
	}

	@Override
	protected Dialogs.ResultListener createResultListener(AudioItem item)
	{
		return new Audio306498ResultListener(this, item);
	}

	@Override
	protected TrackInfoCallback createTrackInfoCallback(AudioItem item)
	{
		return new Audio306498TrackInfoCallback(this, item);
	}

	@Override
	protected Runnable createTrackInfoFallback(AudioItem item)
	{
		return new Audio306498TrackInfoFallback(this, item);
	}

	@Override
	protected Runnable createTrackInfoError()
	{
		return new Audio306498TrackInfoErrorRunnable(this);
	}
}
