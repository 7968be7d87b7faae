/*
 * Holds one audio page's dialog input and six track-info strings, with the playlist behind static
 * calls on Audio306497_PlaylistManager. Its helpers come from the Item-prefixed classes. Each is
 * built with this activity and, except the error runnable, with the item. getDialogText returns
 * dialogInput. updateTrackInfoDialog pushes the six strings to setTrackInfo, and
 * resetTrackInfoDialog drops the track-info dialog so it gets rebuilt.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

import android.content.Intent;

/**
 * Audio page 306497: its playlist through Audio306497_PlaylistManager and its own helpers.
 */
public class Audio306497 extends AudioActivity
{
	String dialogInput;
	String trackInfoName, trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoComment, trackInfoLocation;
	boolean trackInfoDialogPending;

	void updateTrackInfoDialog()
	{
		// Arguments go in declared field order, so trackInfoName fills the first slot and
		// trackInfoTitle the second.
		setTrackInfo(trackInfoName, trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoComment, trackInfoLocation);
	}

	void resetTrackInfoDialog()
	{
		removeDialog(DIALOG_TRACK_INFO);
	}

	@Override
	protected Intent createLoadIntent(String filename)
	{
		return Audio306497_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	protected String getActionPrefix()
	{
		return Audio306497_PlaylistManager.getActionPrefix();
	}

	@Override
	protected Playlist getCurrentPlaylist()
	{
		return Audio306497_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected void setCurrentPlaylist(Playlist playlist)
	{
		Audio306497_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	protected String getDialogText()
	{
		return dialogInput;
	}

	@Override
	protected Dialogs.ResultListener createResultListener(AudioItem item)
	{
		return new ItemResultListener(this, item);
	}

	@Override
	protected TrackInfoCallback createTrackInfoCallback(AudioItem item)
	{
		return new ItemTrackInfoCallback(this, item);
	}

	@Override
	protected Runnable createTrackInfoFallback(AudioItem item)
	{
		return new ItemTrackInfoFallback(this, item);
	}

	@Override
	protected Runnable createTrackInfoError()
	{
		return new ItemTrackInfoError(this);
	}
}
