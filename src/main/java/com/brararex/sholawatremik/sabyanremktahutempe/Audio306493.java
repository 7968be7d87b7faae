/*
 * Holds one audio page's dialog text and track fields for its helper objects, with the playlist
 * kept behind static calls on Audio306493_PlaylistManager. Each factory method binds a helper to
 * this instance. Those helpers fill the package-private fields, call updateMediaInfo, set
 * showingTrackInfo and reopen the track-info dialog. getDialogText returns the text the result
 * listener last stored.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

import android.content.Intent;

/**
 * Audio page 306493: its playlist through Audio306493_PlaylistManager and its own helpers.
 */
public class Audio306493 extends AudioActivity
{
	/**
	 * Starts null. The result listener sets it on a positive or neutral result, and getDialogText
	 * reads it.
	 */
	String dialogText;
	String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackUrl;
	boolean showingTrackInfo;

	void updateMediaInfo()
	{
		setTrackInfo(trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackUrl);
	}

	void invalidateMediaInfo()
	{
		removeDialog(DIALOG_TRACK_INFO);
	}

	@Override
	protected Intent createLoadIntent(String filename)
	{
		return Audio306493_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	protected String getActionPrefix()
	{
		return Audio306493_PlaylistManager.getActionPrefix();
	}

	@Override
	protected Playlist getCurrentPlaylist()
	{
		return Audio306493_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected void setCurrentPlaylist(Playlist playlist)
	{
		Audio306493_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	protected String getDialogText()
	{
		return dialogText;
	}

	@Override
	protected Dialogs.ResultListener createResultListener(AudioItem item)
	{
		return new Audio306493ResultListener(this, item);
	}

	@Override
	protected TrackInfoCallback createTrackInfoCallback(AudioItem item)
	{
		return new Audio306493TrackInfoCallback(this, item);
	}

	@Override
	protected Runnable createTrackInfoFallback(AudioItem item)
	{
		return new Audio306493TrackInfoFallback(this, item);
	}

	@Override
	protected Runnable createTrackInfoError()
	{
		return new Audio306493TrackInfoErrorRunnable(this);
	}
}
