package com.brararex.sholawatremik.sabyanremktahutempe;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handles queued intents one at a time on a worker thread, while onStartCommand runs
 * on the main thread. That is why CANCEL is handled in onStartCommand and the fields it touches
 * are volatile.
 */
public class Audio306513_PlaylistManager extends IntentService
{
	/**
	 * This prefix starts every action and broadcast name. Without its trailing dot, it also names
	 * the SharedPreferences file used by setStatus and readStatus.
	 */
	private static String ACTION_PREFIX = "com.brararex.sholawatremik.sabyanremktahutempe.Audio306513.PlaylistManager.";
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	public static final String ACTION_LOAD =
		ACTION_PREFIX + "action.LOAD";

	public static final String ACTION_EXPAND =
		ACTION_PREFIX + "action.EXPAND";

	public static final String ACTION_CANCEL =
		ACTION_PREFIX + "action.CANCEL";

	public static final String ACTION_SAVE =
		ACTION_PREFIX + "action.SAVE";

	// Keys for Intent extras:
	//
	public static final String EXTRA_FILENAME =
		"com.brararex.sholawatremik.sabyanremktahutempe.PlaylistManager.extra.FILENAME";

	public static final String EXTRA_STATUS =
		"com.brararex.sholawatremik.sabyanremktahutempe.PlaylistManager.extra.STATUS";

	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.brararex.sholawatremik.sabyanremktahutempe.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_FILES_RES_ID =
		"com.brararex.sholawatremik.sabyanremktahutempe.PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID =
		"com.brararex.sholawatremik.sabyanremktahutempe.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.brararex.sholawatremik.sabyanremktahutempe.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_PLAYLIST_ID =
		"com.brararex.sholawatremik.sabyanremktahutempe.PlaylistManager.extra.PLAYLIST_ID";

	public static final String EXTRA_MAX_AGE_MILLISECS =
		"com.brararex.sholawatremik.sabyanremktahutempe.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.brararex.sholawatremik.sabyanremktahutempe.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Actions to be broadcast by this Service:
	//
	public static final String BROADCAST_PLAYLIST_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED =
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED =
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_ERROR =
		ACTION_PREFIX + "broadcast.ERROR";

	// Actions to be broadcast by this Service/received by other components:
	//
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	/*** Class fields. ***/
	private static Playlist loadedPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	/*** Constructor. ***/

	public Audio306513_PlaylistManager()
	{
		super("Audio306513_PlaylistManager");
	}

	/**
	 * Creates an Intent that loads the given Playlist file regardless of its age.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio306513_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist, so the file loads however old it
		// is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/*** Overridden Service methods. ***/

	/**
	 * Cancel any in-progress tasks.
	 */
	@Override
	public void onDestroy()
	{
		// While saving, loader is the writer, so it is left running instead of being cancelled.
		if (this.status != PlaylistStatus.SAVING)
		{
			if ((this.loader != null) && (this.loader.isRunning() || this.loader.isPending()))
				this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (this.expander != null)
		{
			if (this.expander.isRunning())
				this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				// Once set, this flag stays set for this instance, so every later LOAD or EXPAND
				// here takes its cancelled path.
				this.cancelled = true;
				if (this.loader != null)
					this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				if (this.expander != null)
					this.expander.cancel();
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				this.setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Get the maximum age of the Playlist in milliseconds.  If
				// the Playlist specified is older than this, it will not
				// be loaded.  The Intent may specify the number of milliseconds
				// but defaults to 24 hours if left unspecified:
				//
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					(1000 * 60 * 60 * 24));

				if ((filename != null) && !"".equals(filename))
				{
					// Load the existing Playlist:
					//
					final Playlist existingPlaylist = this.loadPlaylist(filename, maxAge);

					// The result is reported only if no cancel arrived while loading; otherwise
					// CANCELLED_LOADING is broadcast.
					if (!this.cancelled && ((this.loader == null) || !this.loader.isCancelled())
						&& ((this.expander == null) || !this.expander.isCancelled()))
					{
						// A null result has already set STALE, NOT_FOUND or ERROR_LOADING, and
						// that status name is sent so receivers can tell why.
						if (existingPlaylist != null)
						{
							// The existing Playlist may be null.  If it is,
							// nothing is broadcast here.
							//
							if (existingPlaylist != null)
							{
								final Intent temp = new Intent();
								temp.setAction(BROADCAST_PLAYLIST_LOADED);
								temp.addCategory(Intent.CATEGORY_DEFAULT);

								// Store the Playlist in the class variable:
								//
								Audio306513_PlaylistManager.loadedPlaylist = existingPlaylist;
								temp.putExtra(EXTRA_FILENAME, filename);
								// Pass the ID of the loaded Playlist:
								//
								temp.putExtra(EXTRA_PLAYLIST_ID, existingPlaylist.id);

								broadcastManager.sendBroadcast(temp);
							}
						}
						else
						{
							final Intent temp = new Intent();
							temp.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							temp.addCategory(Intent.CATEGORY_DEFAULT);

							temp.putExtra(EXTRA_STATUS, this.status.name());
							temp.putExtra(EXTRA_FILENAME, filename);

							broadcastManager.sendBroadcast(temp);
						}
					}
					else
					{
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				this.setStatus(PlaylistStatus.EXPANDING);

				Playlist modifiedPlaylist = null;
				// EXPAND needs a playlist from an earlier LOAD. Without one, it broadcasts
				// ERROR_EXPANDING with no filename or ID.
				final Playlist existingPlaylist = Audio306513_PlaylistManager.loadedPlaylist;

				if (existingPlaylist != null)
				{
					String playlistID = existingPlaylist.id;

					// Get the resource IDs for the lists of audio filenames:
					//
					final int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

					// Get the resource IDs for the lists of titles:
					//
					final int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

					// Get the resource IDs for the lists of descriptions:
					//
					final int resIdTrackDescriptions = intent
						.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

					// Get the resource IDs for the lists of track types:
					//
					final int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String filename = intent.getStringExtra(EXTRA_FILENAME);

					// Get a boolean indicating whether the expanded Playlist
					// should also be saved:
					//
					final boolean saveAfterExpanding = !("".equals(filename)) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (!this.cancelled)
					{
						if (existingPlaylist != null)
						{
							final Resources res = this.getResources();

							if (res != null)
							{
								this.expander = new Playlist.PlaylistExpander(existingPlaylist.id,
									existingPlaylist.title);

								if (this.expander != null)
								{
									final String[] files = res.getStringArray(resIdFiles);
									final String[] titles = res.getStringArray(resIdTitles);
									final String[] descriptions = res
										.getStringArray(resIdTrackDescriptions);
									final String[] trackTypes = res.getStringArray(resIdTrackTypes);

									// Set the four metadata fields
									// in the Playlist builder to be those from
									// the loaded Playlist:
									//
									this.expander.description = existingPlaylist.description;
									this.expander.imageUrl = existingPlaylist.imageUrl;
									this.expander.author = existingPlaylist.author;
									this.expander.category = existingPlaylist.category;

									modifiedPlaylist = this.expander.expand(files, titles,
										descriptions, trackTypes).getPlaylist();
								}
							}
							else
							{
								// Unable to get Resources??
								//
								modifiedPlaylist = null;
							}
						}
						else
						{
							modifiedPlaylist = null;
						}
					}
					else
					{
						// Forcibly set the modified Playlist to null,
						// broadcast the error and return:
						//
						modifiedPlaylist = null;
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, existingPlaylist.id);
						return;
					}

					// A cancel that lands while the playlist is being built is caught here. It
					// returns before the loaded playlist is replaced, broadcast or saved.
					if ((this.expander != null) && this.expander.isCancelled())
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistID);
						return;
					}

					if (modifiedPlaylist != null)
					{
						this.setStatus(PlaylistStatus.EXPANDED);

						// Pass the expanded Playlist to the AudioService:
						//
						AudioService.onPlaylistExpanded(modifiedPlaylist);

						// If the Playlist that was returned isn't null, then
						// store it in the class variable and broadcast its ID:
						//
						if (modifiedPlaylist != null)
						{
							final Intent temp = new Intent();
							temp.setAction(BROADCAST_PLAYLIST_EXPANDED);
							temp.addCategory(Intent.CATEGORY_DEFAULT);

							Audio306513_PlaylistManager.loadedPlaylist = modifiedPlaylist;
							temp.putExtra(EXTRA_PLAYLIST_ID, modifiedPlaylist.id);

							broadcastManager.sendBroadcast(temp);
						}

						// The save runs after the EXPANDED broadcast, so receivers see EXPANDED
						// before SAVED or ERROR.
						if (saveAfterExpanding)
							savePlaylist(modifiedPlaylist, filename);
					}
					else
					{
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistID);
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				this.setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(Audio306513_PlaylistManager.loadedPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * This returns null when the file is missing, stale or unreadable, and the status is set to
	 * match. It replaces loader, which onDestroy and CANCEL act on.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
	{
		// Check whether the Playlist exists.  If it does, check to see if
		// it's too old.  If it is too old, it will not be loaded.
		Playlist existingPlaylist = null;

		this.loader = new Playlist.PlaylistLoader();

		if (this.loader != null)
		{
			try
			{
				// The clock is read before load, so age is measured from when this load
				// started.
				final long now = System.currentTimeMillis();
				this.loader.load(this, filename);

				if (this.loader.isCancelled() || this.loader.hasFailed())
					return null;

				// Example: a file modified 25 h ago gives an age of 90,000,000 ms, which is over
				// the 86,400,000 default, so it is STALE. A modification time in the future gives
				// a negative age, which is also treated as STALE.
				final long ageInMillisecs = now - this.loader.timestamp;

				if ((maxAgeMillisecs > 0L)
					&& ((ageInMillisecs < 0L) || (ageInMillisecs > maxAgeMillisecs)))
				{
					this.setStatus(PlaylistStatus.STALE);
					return null;
				}

				existingPlaylist = this.loader.getPlaylist(this);
				this.setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(existingPlaylist);
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is an IOException, so this catch must come before the
				// IOException catch.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return existingPlaylist;
	}

	private void savePlaylist(final Playlist aPlaylist, final String filename)
	{
		if ((aPlaylist == null) || (filename == null) || "".equals(filename))
		{
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}

		this.setStatus(PlaylistStatus.SAVING);

		// The writer goes in loader too, and the SAVING status keeps onDestroy from cancelling it.
		this.loader = new Playlist.PlaylistLoader(aPlaylist);

		if (this.loader == null)
			return;

		try
		{
			this.loader.save(this, filename);
			this.setStatus(PlaylistStatus.SAVED);

			final Intent temp = new Intent();
			temp.setAction(BROADCAST_PLAYLIST_SAVED);
			temp.addCategory(Intent.CATEGORY_DEFAULT);

			temp.putExtra(EXTRA_FILENAME, filename);

			this.broadcastManager.sendBroadcast(temp);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}

	/**
	 * The status name sent here is whatever setStatus last stored, so callers set the error status
	 * first.
	 */
	private void broadcastError(final String filename, final String errorPlaylistID)
	{
		final Intent temp = new Intent();
		temp.setAction(BROADCAST_ERROR);
		temp.addCategory(Intent.CATEGORY_DEFAULT);

		// Pass the current PlaylistStatus as an extra:
		temp.putExtra(EXTRA_STATUS, this.status.name());

		// Also pass the filename that generated the error, if one was given:
		if (filename != null)
			temp.putExtra(EXTRA_FILENAME, filename);
		// and the ID of the Playlist, if one was given:
		if (errorPlaylistID != null)
			temp.putExtra(EXTRA_PLAYLIST_ID, errorPlaylistID);

		this.broadcastManager.sendBroadcast(temp);
	}

	/*** Setters/getters. ***/

	static Playlist getLoadedPlaylist()
	{
		return Audio306513_PlaylistManager.loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist aPlaylist)
	{
		Audio306513_PlaylistManager.loadedPlaylist = aPlaylist;
	}

	/**
	 * The status is also persisted so other components can read it through readStatus. commit
	 * writes synchronously before returning.
	 */
	private void setStatus(final PlaylistStatus aStatus)
	{
		this.status = aStatus;

		// Also save the current status in the PlaylistManager's
		// SharedPreferences:
		//
		final SharedPreferences settings = this.getSharedPreferences(Audio306513_PlaylistManager.ACTION_PREFIX.substring(0,
			(Audio306513_PlaylistManager.ACTION_PREFIX.length() - 1)), Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor prefsEditor = settings.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("STATUS", aStatus.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * This returns UNKNOWN if no status was ever stored. valueOf throws IllegalArgumentException
	 * for a stored name that is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
	{
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;

		final SharedPreferences settings = contextWrapper.getSharedPreferences(Audio306513_PlaylistManager.ACTION_PREFIX.substring(0,
			(Audio306513_PlaylistManager.ACTION_PREFIX.length() - 1)), Context.MODE_PRIVATE);
		if ((settings != null) && settings.contains("STATUS"))
		{
			final String statusName = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			retVal = PlaylistStatus.valueOf(statusName);
		}

		return retVal;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = Audio306513_PlaylistManager.readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = Audio306513_PlaylistManager.readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = Audio306513_PlaylistManager.readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

}
