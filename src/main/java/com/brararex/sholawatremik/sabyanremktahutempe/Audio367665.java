/*
 * Subclass of AudioActivity that reads and writes its playlist through
 * Audio367665_PlaylistManager's getPlaylist and setPlaylist, and takes its action prefix from
 * prefix. Factory overrides bind AudioEntryResultListener, TrackInfoLoadedCallback,
 * FallbackTrackInfoRunnable and Audio367665TrackInfoErrorRunnable to this activity. The error
 * runnable only removes the fetch dialog and shows a toast.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

import android.content.Intent;

/**
 * Audio page 367665: its playlist through Audio367665_PlaylistManager and its own helpers.
 */
public class Audio367665 extends AudioActivity
{
	String enteredText;
	String trackName, trackTitle, trackArtist, trackAlbum, trackComment, trackLocation;
	boolean copyingTrackInfo;

	void applyAudioEntry(AudioItem item, AudioEntry entry)
	{
		addToEntry(item, entry);
	}

	void updateTrackInfoViews()
	{
		// setTrackInfo receives trackName first and trackTitle second, and there is no genre
		// field, so code that fills these fields must follow this order.
		setTrackInfo(trackName, trackTitle, trackArtist, trackAlbum, trackComment, trackLocation);
	}

	void stopTrackInfoDiscovery()
	{
		stopTrackInfoFetch();
	}

	void resetTrackInfoDialog()
	{
		// After removeDialog, the next showDialog for the track info dialog builds it again.
		removeDialog(DIALOG_TRACK_INFO);
	}

	@Override
	protected Intent createLoadIntent(String filename)
	{
		return Audio367665_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	protected String getActionPrefix()
	{
		return Audio367665_PlaylistManager.prefix();
	}

	@Override
	protected Playlist getCurrentPlaylist()
	{
		return Audio367665_PlaylistManager.getPlaylist();
	}

	@Override
	protected void setCurrentPlaylist(Playlist playlist)
	{
		Audio367665_PlaylistManager.setPlaylist(playlist);
	}

	@Override
	protected String getDialogText()
	{
		return enteredText;
	}

	@Override
	protected Dialogs.ResultListener createResultListener(AudioItem item)
	{
		return new AudioEntryResultListener(this, item);
	}

	@Override
	protected TrackInfoCallback createTrackInfoCallback(AudioItem item)
	{
		return new TrackInfoLoadedCallback(this, item);
	}

	@Override
	protected Runnable createTrackInfoFallback(AudioItem item)
	{
		return new FallbackTrackInfoRunnable(this, item);
	}

	@Override
	protected Runnable createTrackInfoError()
	{
		return new Audio367665TrackInfoErrorRunnable(this);
	}
}
