/*
 * Loads, expands and saves playlists on the IntentService worker thread, one intent at a time, and
 * reports each outcome as a local broadcast. Progress is kept in a volatile field and is also
 * written to a private preferences file, so the static getters can read it from anywhere. Load
 * reads a file through a PlaylistLoader and stores the result in the static currentPlaylist.
 * Expand builds a new playlist from that snapshot and four string-array resources, then replaces
 * it. Save writes currentPlaylist back to a file. Cancel must be sent through onStartCommand,
 * which runs on the main thread while the worker may be busy.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio306492_PlaylistManager
	extends IntentService
{
	/**
	 * Written by the worker through setStatus and read on the main thread in onDestroy, hence
	 * volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel in onStartCommand and never cleared here, so any later load or expand
	 * handled by this instance reports itself as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Volatile so that cancellation on the main thread reaches the loader or expander the worker
	 * is using at that moment.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Static, so it outlives the service instance and is shared by load, expand, save and the two
	 * static accessors.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	private static final String ACTION_PREFIX = 
		"com.brararex.sholawatremik.sabyanremktahutempe.Audio306492.PlaylistManager.";
	
	/**
	 * Extras use a different prefix from the actions, so build keys only from these constants.
	 */
	private static final String EXTRA_PREFIX = 
		"com.brararex.sholawatremik.sabyanremktahutempe.PlaylistManager.";
	
	/**
	 * This file holds a single key, "STATUS", which stores a PlaylistStatus name.
	 */
	private static final String PREFERENCES_NAME = 
		"com.brararex.sholawatremik.sabyanremktahutempe.Audio306492.PlaylistManager";
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	private static final String ACTION_LOAD = 
		ACTION_PREFIX + "action.LOAD";

	private static final String ACTION_EXPAND = 
		ACTION_PREFIX + "action.EXPAND";

	private static final String ACTION_SAVE = 
		ACTION_PREFIX + "action.SAVE";

	private static final String ACTION_CANCEL = 
		ACTION_PREFIX + "action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	private static final String EXTRA_FILENAME = 
		EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = 
		EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = 
		EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID =
		EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	private static final String EXTRA_FILES_RES_ID =
		EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
		ACTION_PREFIX + "broadcast.ERROR";
	
	public Audio306492_PlaylistManager()
	{
		super(Audio306492_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * The max age is set to 0, which loadPlaylist treats as "accept at any age". The one-day
	 * default in onHandleIntent only applies when the extra is absent.
	 */
	static Intent createLoadIntent(
		Context context,
		String filename)
	{
		Intent intent = new Intent(
			ACTION_LOAD,
			null,
			context,
			Audio306492_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		
		return intent;
	}
	
	/**
	 * Returns null for a stale, missing, failed or cancelled load. For example, with maxAge
	 * 86400000 and a file timestamp two days old, the age is 172800000, so the status becomes
	 * STALE and null is returned. A timestamp in the future gives a negative age, which is also
	 * STALE. If the loader fails or is cancelled without throwing, the status stays as the caller
	 * left it (LOADING).
	 */
	private Playlist loadPlaylist(
		String filename,
		long maxAgeMillisecs)
	{
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null)
		{
			try
			{
				long nowMillisecs = 
					System.currentTimeMillis();
				
				playlistLoader.load(this, filename);
				
				if (!playlistLoader.isCancelled() && 
					!playlistLoader.hasFailed())
				{
					long lastModified = 
						playlistLoader.timestamp;
					long ageMillisecs = 
						nowMillisecs - lastModified;
					
					// A non-positive max age turns off the freshness check.
					if (maxAgeMillisecs <= 0)
					{
						playlist = playlistLoader.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(
							playlist);
					}
					else if ((ageMillisecs >= 0) && 
						(ageMillisecs <= maxAgeMillisecs))
					{
						playlist = playlistLoader.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(
							playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// before the general one or it would never run.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reads the persisted value, so it reflects the most recent setStatus, even from another
	 * service instance. It returns UNKNOWN until the first write. valueOf would throw on a name
	 * that is not a PlaylistStatus constant, but setStatus only ever stores enum names.
	 */
	static PlaylistStatus getStatus(
		ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPreferences = 
			contextWrapper.getSharedPreferences(
				PREFERENCES_NAME, 
				Context.MODE_PRIVATE);
		
		if (sharedPreferences != null)
		{
			if (sharedPreferences.contains("STATUS"))
			{
				status = PlaylistStatus.valueOf(
					sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	static boolean isExpanding(
		ContextWrapper contextWrapper)
	{
		return (getStatus(contextWrapper) ==
			PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(
		ContextWrapper contextWrapper)
	{
		PlaylistStatus status = 
			getStatus(contextWrapper);
		return ((status == 
			PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(
		ContextWrapper contextWrapper)
	{
		PlaylistStatus status = 
			getStatus(contextWrapper);
		return ((status == 
			PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING));
	}

	/**
	 * commit() writes synchronously, so the new status is readable through getStatus before any
	 * broadcast that follows it is sent.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		SharedPreferences sharedPreferences = 
			getSharedPreferences(
				PREFERENCES_NAME, 
				Context.MODE_PRIVATE);

		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = 
				sharedPreferences.edit();
			
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * EXTRA_STATUS comes from the field, so the caller must call setStatus first. Every call site
	 * does.
	 */
	private void broadcastError(
		String filename,
		String playlistId)
	{
		Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING. A successful
	 * save returns early. An IOException falls through to the same error path.
	 */
	private void savePlaylist(
		Playlist playlist,
		String filename)
	{
		if ((playlist != null) &&
			(filename != null) && 
			(!"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			
			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
	
					Intent intent = new Intent();
	
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					
					broadcastManager.sendBroadcast(intent);
					
					// Success - so NOT error and therefore return...
					//
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		broadcastError(filename, null);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// While the status is SAVING the loader is left alone. Otherwise a running or pending load
		// is marked cancelled by setting its state directly.
		if (status != PlaylistStatus.SAVING)
		{
			if ((playlistLoader != null) &&
				(playlistLoader.isRunning() ||
				playlistLoader.isPending()))
			{
				playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}

		if ((playlistExpander != null) &&
			(playlistExpander.isRunning() ||
			playlistExpander.isPending()))
		{
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = 
					intent.getStringExtra(EXTRA_FILENAME);
				
				// Defaults to one day.
				final long maxAgeMillisecs = 
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				if ((filename != null) && 
					(!"".equals(filename)))
				{
					final Playlist playlist =
						loadPlaylist(filename, maxAgeMillisecs);
					
					// Cancellation is checked only after the load returns. Any of the three flags
					// yields CANCELLED_LOADING, even when a fresh playlist was returned. In that
					// case AudioService has already been told about it, but currentPlaylist is not
					// updated.
					if (!cancelled && 
						(playlistLoader == null || !playlistLoader.isCancelled()) &&
						(playlistExpander == null || !playlistExpander.isCancelled()))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent broadcastIntent = 
									new Intent();
		
								broadcastIntent.setAction(
										BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(
										Intent.CATEGORY_DEFAULT);
								// Assigned before the broadcast, so receivers that call
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(
										EXTRA_FILENAME, 
										filename);
								broadcastIntent.putExtra(
									EXTRA_PLAYLIST_ID,
									playlist.id);
								
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							Intent broadcastIntent = 
								new Intent();
	
							broadcastIntent.setAction(
									BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(
									Intent.CATEGORY_DEFAULT);
							// The status here is STALE, NOT_FOUND or ERROR_LOADING, or LOADING
							// when the loader failed without throwing.
							broadcastIntent.putExtra(
									EXTRA_STATUS, 
									status.name());
							broadcastIntent.putExtra(
									EXTRA_FILENAME, 
									filename);
							
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion needs a playlist that was loaded earlier or set through
				// setCurrentPlaylist. Without one it reports ERROR_EXPANDING with no ids.
				final Playlist source = currentPlaylist;
				if (source != null)
				{
					String playlistId = source.id;
					
					final Playlist result;
						
					// All four resource ids must be supplied. A missing extra leaves the id at 0,
					// which getStringArray rejects with Resources.NotFoundException.
					final int filesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, because "".equals(null) is
					// false. With the save flag set, savePlaylist then rejects it, and the status
					// ends at ERROR_SAVING after EXPANDED.
					final boolean saveAfterExpanding =
						(!"".equals(filename) && 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, source.id);
						
						return;
					}
					else if (source != null)
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							playlistExpander = new Playlist.PlaylistExpander(
								source.id,
								source.title);
							
							if (playlistExpander != null)
							{
								final String[] files = 
									resources.getStringArray(filesResId);
								final String[] titles = 
									resources.getStringArray(titlesResId);
								final String[] descriptions = 
									resources.getStringArray(descriptionsResId);
								final String[] trackTypes = 
									resources.getStringArray(trackTypesResId);
								
								// The metadata fields are carried over from the source, because
								// the expander is built with only the id and title.
								playlistExpander.description = source.description;
								playlistExpander.imageUrl = source.imageUrl;
								playlistExpander.author = source.author;
								playlistExpander.category = source.category;
								
								result = playlistExpander.expand(
									files, 
									titles, 
									descriptions, 
									trackTypes)
									.getPlaylist();
							}
							else
							{
								result = null;
							}
						}
						else
						{
							result = null;
						}
					}
					else
					{
						result = null;
					}
					
					// Cancellation takes precedence over a non-null result, so a cancelled
					// expansion is never published.
					if ((playlistExpander != null) &&
						playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, playlistId);
					}
					else if (result != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(
							result);
						
						if (result != null)
						{
							Intent broadcastIntent = new Intent();
							
							broadcastIntent.setAction(
									BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(
									Intent.CATEGORY_DEFAULT);
							// Replacing the shared playlist before broadcasting means a later
							// ACTION_SAVE writes the expanded list.
							currentPlaylist = result;
							broadcastIntent.putExtra(
									EXTRA_PLAYLIST_ID, 
									result.id);
							
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// Saving runs in the same worker call, so the status moves from EXPANDED
						// to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(result, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever currentPlaylist holds when this intent reaches the worker, which
				// may be null. In that case savePlaylist reports ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename =
					intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// N.B. Actually handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued. A cancel handled only in onHandleIntent
	 * would wait until the current load or expand finished. The cancel intent is still passed to
	 * super, so it also reaches the empty branch on the worker.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				// Need to handle cancel here so it gets to
				// the worker thread.
				
				cancelled = true;
				
				if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}

				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				
				// Stops the service, which triggers onDestroy and its own cancellation of any
				// running loader or expander.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
