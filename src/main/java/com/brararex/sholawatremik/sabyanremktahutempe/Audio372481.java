/*
 * A single audio page that fills in AudioActivity's hooks. Playlist calls go to
 * Audio372481_PlaylistManager, and the result listener, track-info callback, fallback and error
 * runnable are each built around this page. Those helpers write back into its fields: the dialog
 * text and the six track-info strings. updateTrackInfoDialog joins the strings into the dialog's
 * message, and resetTrackInfoDialog drops the built dialog so the next showDialog builds it again
 * with that message.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

import android.content.Intent;

/**
 * Audio page 372481: its playlist through Audio372481_PlaylistManager and its own helpers.
 */
public class Audio372481 extends AudioActivity
{
	String dialogText;
	/**
	 * Passed to setTrackInfo in this order, so the dialog lists label, title, artist, album,
	 * details and path, skipping empty ones.
	 */
	String infoLabel, infoTitle, infoArtist, infoAlbum, infoDetails, infoPath;
	boolean showingTrackInfo;

	void updateTrackInfoDialog()
	{
		setTrackInfo(infoLabel, infoTitle, infoArtist, infoAlbum, infoDetails, infoPath);
	}

	void resetTrackInfoDialog()
	{
		removeDialog(DIALOG_TRACK_INFO);
	}

	@Override
	protected Intent createLoadIntent(String filename)
	{
		return Audio372481_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	protected String getActionPrefix()
	{
		return Audio372481_PlaylistManager.getPrefix();
	}

	@Override
	protected Playlist getCurrentPlaylist()
	{
		return Audio372481_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected void setCurrentPlaylist(Playlist playlist)
	{
		Audio372481_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	protected String getDialogText()
	{
		return dialogText;
	}

	@Override
	protected Dialogs.ResultListener createResultListener(AudioItem item)
	{
		return new Audio372481ResultListener(this, item);
	}

	@Override
	protected TrackInfoCallback createTrackInfoCallback(AudioItem item)
	{
		return new Audio372481TrackInfoCallback(this, item);
	}

	@Override
	protected Runnable createTrackInfoFallback(AudioItem item)
	{
		return new Audio372481TrackInfoFallback(this, item);
	}

	@Override
	protected Runnable createTrackInfoError()
	{
		return new Audio372481TrackInfoErrorRunnable(this);
	}
}
