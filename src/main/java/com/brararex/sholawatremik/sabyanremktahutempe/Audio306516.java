/*
 * Subclass of AudioActivity that keeps its playlist in Audio306516_PlaylistManager.
 * Audio306516ResultListener stores button text in dialogText, which getDialogText returns.
 * Audio306516TrackInfoCallback and Audio306516TrackInfoFallback fill the track fields, call
 * updateTrackInfoDialog, set trackInfoRequested and show the track info dialog.
 * Audio306516TrackInfoErrorRunnable only drops the fetch dialog and shows a toast.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

import android.content.Intent;

/**
 * Audio page 306516: its playlist through Audio306516_PlaylistManager and its own helpers.
 */
public class Audio306516 extends AudioActivity
{
	String dialogText;
	/**
	 * trackUrl takes the item's path, and updateTrackInfoDialog passes all six fields to
	 * setTrackInfo in this order.
	 */
	String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackUrl;
	boolean trackInfoRequested;

	void updateTrackInfoDialog()
	{
		setTrackInfo(trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackUrl);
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
		return Audio306516_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	protected String getActionPrefix()
	{
		return Audio306516_PlaylistManager.getActionPrefix();
	}

	@Override
	protected Playlist getCurrentPlaylist()
	{
		return Audio306516_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected void setCurrentPlaylist(Playlist playlist)
	{
		Audio306516_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	protected String getDialogText()
	{
		return dialogText;
	}

	@Override
	protected Dialogs.ResultListener createResultListener(AudioItem item)
	{
		return new Audio306516ResultListener(this, item);
	}

	@Override
	protected TrackInfoCallback createTrackInfoCallback(AudioItem item)
	{
		return new Audio306516TrackInfoCallback(this, item);
	}

	@Override
	protected Runnable createTrackInfoFallback(AudioItem item)
	{
		return new Audio306516TrackInfoFallback(this, item);
	}

	@Override
	protected Runnable createTrackInfoError()
	{
		return new Audio306516TrackInfoErrorRunnable(this);
	}
}
