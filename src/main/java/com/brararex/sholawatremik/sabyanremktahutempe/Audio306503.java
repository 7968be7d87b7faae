/*
 * Holds one audio page's pending dialog text and track fields for its helper objects, with the
 * playlist behind static calls on Audio306503_PlaylistManager. Helpers reach the base class
 * through small wrappers. onEntryChosen forwards to addToEntry, updateDisplay pushes the six
 * fields to setTrackInfo, and resetTrackInfoDialog drops the track-info dialog. getDialogText
 * returns pendingText.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

import android.content.Intent;

/**
 * Audio page 306503: its playlist through Audio306503_PlaylistManager and its own helpers.
 */
public class Audio306503 extends AudioActivity
{
	String pendingText;
	String title, artist, album, genre, comment, url;
	boolean infoReady;

	void onEntryChosen(AudioItem item, AudioEntry entry)
	{
		addToEntry(item, entry);
	}

	void updateDisplay()
	{
		setTrackInfo(title, artist, album, genre, comment, url);
	}

	/**
	 * This only stops the fetch. Title, artist and the other fields keep their values until a
	 * helper overwrites them.
	 */
	void clearTrackInfo()
	{
		stopTrackInfoFetch();
	}

	void resetTrackInfoDialog()
	{
		removeDialog(DIALOG_TRACK_INFO);
	}

	@Override
	protected Intent createLoadIntent(String filename)
	{
		return Audio306503_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	protected String getActionPrefix()
	{
		return Audio306503_PlaylistManager.getActionPrefix();
	}

	@Override
	protected Playlist getCurrentPlaylist()
	{
		return Audio306503_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected void setCurrentPlaylist(Playlist playlist)
	{
		Audio306503_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	protected String getDialogText()
	{
		return pendingText;
	}

	@Override
	protected Dialogs.ResultListener createResultListener(AudioItem item)
	{
		return new Audio306503ResultListener(this, item);
	}

	@Override
	protected TrackInfoCallback createTrackInfoCallback(AudioItem item)
	{
		return new Audio306503TrackInfoCallback(this, item);
	}

	@Override
	protected Runnable createTrackInfoFallback(AudioItem item)
	{
		return new Audio306503TrackInfoFallback(this, item);
	}

	@Override
	protected Runnable createTrackInfoError()
	{
		return new Audio306503TrackInfoErrorRunnable(this);
	}
}
