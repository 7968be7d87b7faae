/*
 * Subclass of AudioActivity that keeps its playlist in Audio327159_PlaylistManager. Its factory
 * overrides bind TrackResultListener, TrackInfoReceiver, DefaultTrackInfoRunnable and
 * TrackInfoErrorRunnable to this activity and, where given, the AudioItem. getDialogText returns
 * dialogText as it stands, which is null until something assigns it.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

import android.content.Intent;

/**
 * Audio page 327159: its playlist through Audio327159_PlaylistManager and its own helpers.
 */
public class Audio327159 extends AudioActivity
{
	String dialogText;
	/**
	 * updateTrackInfoFields hands these to setTrackInfo in this order, with infoPath last, so they
	 * must be set before it is called.
	 */
	String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath;
	boolean trackInfoLoaded;

	/**
	 * The wrappers below forward straight to inherited AudioActivity methods with no extra checks.
	 */
	void applyTrackEntry(AudioItem item, AudioEntry entry)
	{
		addToEntry(item, entry);
	}

	void updateTrackInfoFields()
	{
		setTrackInfo(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath);
	}

	void clearTrackInfoRequest()
	{
		stopTrackInfoFetch();
	}

	/**
	 * After this, the next showDialog for the track info dialog builds it again.
	 */
	void resetTrackInfoEditor()
	{
		removeDialog(DIALOG_TRACK_INFO);
	}

	@Override
	protected Intent createLoadIntent(String filename)
	{
		return Audio327159_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	protected String getActionPrefix()
	{
		return Audio327159_PlaylistManager.getActionPrefix();
	}

	@Override
	protected Playlist getCurrentPlaylist()
	{
		return Audio327159_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected void setCurrentPlaylist(Playlist playlist)
	{
		Audio327159_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	protected String getDialogText()
	{
		return dialogText;
	}

	@Override
	protected Dialogs.ResultListener createResultListener(AudioItem item)
	{
		return new TrackResultListener(this, item);
	}

	@Override
	protected TrackInfoCallback createTrackInfoCallback(AudioItem item)
	{
		return new TrackInfoReceiver(this, item);
	}

	@Override
	protected Runnable createTrackInfoFallback(AudioItem item)
	{
		return new DefaultTrackInfoRunnable(this, item);
	}

	@Override
	protected Runnable createTrackInfoError()
	{
		return new TrackInfoErrorRunnable(this);
	}
}
