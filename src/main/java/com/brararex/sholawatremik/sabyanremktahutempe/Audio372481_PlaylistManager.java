/*
 * Runs playlist loading, expanding and saving as an IntentService, driven by LOAD, EXPAND, SAVE
 * and CANCEL intents. A load reads a saved playlist from a file, optionally rejecting it when it
 * is older than a maximum age, and keeps it in a static field that later expand and save requests
 * work on. Expanding builds a new playlist from four string-array resources plus the current
 * playlist's details, replaces that field and can save it straight away. Each step records a
 * status both in memory and in shared preferences, so static helpers can report the last outcome
 * to other components, and each result is announced through a local broadcast.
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

// Manages the loading, expanding, and saving of the playlist object
public class Audio372481_PlaylistManager extends IntentService {
	
	/**
	 * Action and broadcast names all begin with the value returned by getPrefix().
	 */
	public static final String ACTION_LOAD = "com.brararex.sholawatremik.sabyanremktahutempe.Audio372481.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.brararex.sholawatremik.sabyanremktahutempe.Audio372481.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.brararex.sholawatremik.sabyanremktahutempe.Audio372481.PlaylistManager.action.SAVE";
	/**
	 * Handled in onStartCommand rather than on the worker queue.
	 */
	private static final String ACTION_CANCEL = "com.brararex.sholawatremik.sabyanremktahutempe.Audio372481.PlaylistManager.action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.brararex.sholawatremik.sabyanremktahutempe.Audio372481.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.brararex.sholawatremik.sabyanremktahutempe.Audio372481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.brararex.sholawatremik.sabyanremktahutempe.Audio372481.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.brararex.sholawatremik.sabyanremktahutempe.Audio372481.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.brararex.sholawatremik.sabyanremktahutempe.Audio372481.PlaylistManager.broadcast.ERROR";
	
	/**
	 * The private extras are read from incoming intents; EXTRA_FILENAME and EXTRA_PLAYLIST_ID are
	 * also put into the outgoing broadcasts.
	 */
	private static final String EXTRA_FILENAME = "com.brararex.sholawatremik.sabyanremktahutempe.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.brararex.sholawatremik.sabyanremktahutempe.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.brararex.sholawatremik.sabyanremktahutempe.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_STATUS = "com.brararex.sholawatremik.sabyanremktahutempe.PlaylistManager.extra.STATUS";
	
	public static final String EXTRA_FILES_RES_ID = "com.brararex.sholawatremik.sabyanremktahutempe.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.brararex.sholawatremik.sabyanremktahutempe.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brararex.sholawatremik.sabyanremktahutempe.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.brararex.sholawatremik.sabyanremktahutempe.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brararex.sholawatremik.sabyanremktahutempe.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
    /**
     * Doubles as the shared preferences file name and as the base of getPrefix().
     */
    public static final String PREFS_PLAYLIST_MANAGER = "com.brararex.sholawatremik.sabyanremktahutempe.Audio372481.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

	// the current playlist loaded in memory
	private static Playlist currentPlaylist;
	
	/**
	 * Set in onCreate, so every broadcast helper depends on onCreate having run first.
	 */
	private LocalBroadcastManager broadcastManager;

	// status based on results from the last action that was called, used to check if an action was already called
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel the running work.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Once true it stays true for this service instance, so any later load or expand in the same
	 * instance reports a cancelled status.
	 */
	private volatile boolean cancelled;

	/**
	 * Creates a {@link Audio372481_PlaylistManager}
     */
	public Audio372481_PlaylistManager() {
		// The name given to IntentService is used for its worker thread.
		super("Audio372481_PlaylistManager");
	}
	
    /**
 	 * Creates an intent that starts this service to load the playlist from the given file,
 	 * without a maximum age.
 	 *
 	 * @see IntentService
 	 */
	static Intent createLoadIntent(Context context, String filename) {
 	    // The component is set explicitly, so only this service receives the intent.
 	    final Intent intent = new Intent(ACTION_LOAD, null, context, Audio372481_PlaylistManager.class);
 	    intent.putExtra(EXTRA_FILENAME, filename);
 	    // A zero age disables the staleness check in loadPlaylist; intents without this extra get
 	    // a one-day limit in onHandleIntent instead.
 	    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
 	    return intent;
 	}

	/**
	 * Loads an existing saved playlist
	 *
	 * @param filename
	 *            The filename of the playlist
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Kept in a field so that onStartCommand and onDestroy can cancel this load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus loaderError = null;
			try {
				
				// get the current time
				long millisecsNow = System.currentTimeMillis();
				
				// A cancelled or failed load sets no status here and returns null, which leaves
				// the status at LOADING.
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					
					// check if the playlist is too old, if max age was specified
					long millisecsAge = millisecsNow - loader.timestamp;
					// Worked example: with a maximum of 86,400,000 ms (one day) and a timestamp
					// saved 25 hours ago, the age is 90,000,000 ms, so the playlist is STALE and
					// null is returned. A timestamp in the future gives a negative age and also
					// counts as stale.
					if (maxAgeMillisecs > 0 && (millisecsAge < 0 || millisecsAge > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// pass the playlist to the player service
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must come before IOException, because FileNotFoundException is a
				// subclass and would otherwise never be reached.
				loaderError = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				loaderError = PlaylistStatus.ERROR_LOADING;
			}
			// The error status is applied once, after both catch blocks.
			if (loaderError != null) {
				setStatus(loaderError);
			}
		}
		return playlist;
	}

	/**
	 * Gets the status from executed action, used to check if an action was already called
	 * 
	 * @return PlaylistStatus enumerated type
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Reads the persisted status, so any context can query it without holding a service
		// instance. A missing key yields UNKNOWN.
		SharedPreferences prefs = context.getSharedPreferences(PREFS_PLAYLIST_MANAGER, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Gets the common prefix of this service's action and broadcast names
	 *
	 * @return The prefix
	 */
	public static String getPrefix() {
		return PREFS_PLAYLIST_MANAGER + '.';
	}
	
	/**
	 * Replaces the shared playlist that later EXPAND and SAVE requests operate on.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio372481_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an
		// error broadcast.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// Setting SAVING before the write makes onDestroy leave this loader alone, so a save in
		// progress is not cancelled.
		setStatus(PlaylistStatus.SAVING);
		// The loader wraps the given playlist for writing and replaces the loader field, so a
		// cancel request now targets the save.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				// broadcast to the main thread that the playlist has been saved
				final Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				// SAVED has already been committed, so a receiver that calls getStatus sees it.
				broadcastManager.sendBroadcast(intent);

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Stores the status value in shared prefs
	 * 
	 * @param status
	 *            The current status of the playlist manager
	 */
	private void setStatus(PlaylistStatus status) {
		// The in-memory copy feeds broadcastError and onDestroy; the preferences copy feeds the
		// static getters.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLIST_MANAGER, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts errors
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was last set, so callers must call setStatus before calling
		// this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Static, so the playlist stays shared across every intent this service handles and is visible
	 * to other components.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These checks use the persisted value, so a status left behind by an interrupted run still
	 * counts.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this); 
	}

	@Override
	public void onDestroy() {
		// Skipping the loader during SAVING lets an in-progress write finish; the expander is
		// cancelled whether it is running or still pending.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the IntentService worker thread, one intent at a time, in the order they
		// arrived.
		if (intent != null) {
			final String action = intent.getAction();

			// load an existing playlist from disk
			if (ACTION_LOAD.equals(action)) {

				// LOADING is recorded even before the filename is checked, so an empty name moves
				// straight from LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, playlists older than one day are rejected as stale.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// broadcast to the main thread that the playlist has been loaded or has not been loaded
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					// A cancel flag or a cancelled loader or expander overrides any playlist that
					// was loaded.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only on a successful load; a stale
							// or missing file leaves the previous one in place.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Gives receivers the reason for the failure, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				
				// Expanding needs a playlist from an earlier load or from setCurrentPlaylist;
				// without one it ends with ERROR_EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);

				// get a handle to the current playlist
				Playlist currentPlaylist = getCurrentPlaylist();
				String currentId = null;

				if (currentPlaylist != null) {
					currentId = currentPlaylist.id;					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentId);
					return;
				}
				
				// get the reference to the resources
				Resources resources = null;
				
				// Callers must supply all four string-array resource IDs.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off whatever the flag says. A null filename with
				// the flag set still reaches savePlaylist, which then records ERROR_SAVING after
				// the EXPANDED broadcast has gone out.
				final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist expandedPlaylist = null;

				// when cancelled, nothing is expanded
				if (cancelled) {
					// A cancel that arrives before this point skips the expansion entirely.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);					
					broadcastError(null, currentPlaylist.id);
					return;
				} else {
					resources = getResources();
				}

				// expand the existing playlist, if playlist resources and current playlist could be retrieved
				if (resources != null) {

					// The new expander takes the current playlist's id and title, and is stored in
					// the field so a cancel can reach it during expand().
					expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
					if (expander != null) {
						// The four arrays are passed to expand() in this order: files, titles,
						// descriptions, track types.
						final String [] filesArray = resources.getStringArray(filesResId);
						final String [] titlesArray = resources.getStringArray(titlesResId);
						final String [] descriptionsArray = resources.getStringArray(descriptionsResId);
						final String [] trackTypesArray = resources.getStringArray(trackTypesResId);
						// The details of the current playlist are copied so the expanded
						// playlist keeps them.
						expander.description = currentPlaylist.description;
						expander.imageUrl = currentPlaylist.imageUrl;
						expander.author = currentPlaylist.author;
						expander.category = currentPlaylist.category;
						expandedPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).getPlaylist();
					}	
				}
					
				// A cancel that lands during expand() is reported even if a playlist was produced,
				// and that playlist is then discarded.
				if ((expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);					
					broadcastError(null, currentId);
					return;						
				}

				if (expandedPlaylist != null) {
					// The order is: record the status, hand the playlist to AudioService, replace
					// the shared playlist, broadcast, then save.
					setStatus(PlaylistStatus.EXPANDED);					

					// pass the expanded playlist to the player service
					AudioService.onPlaylistExpanded(expandedPlaylist);

					// broadcast to the main thread that the playlist has been expanded and return the expanded list
					if (expandedPlaylist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio372481_PlaylistManager.currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					// save the playlist after expanding
					if (saveAfterExpanding) {
						// The expanded playlist is saved, so the SAVED or error broadcast follows
						// the EXPANDED one.
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentId);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is currently shared; if there is none, savePlaylist
				// records ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				// get a handle to the current playlist
				Playlist currentPlaylist = getCurrentPlaylist();

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(currentPlaylist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread when a start request arrives, so a cancel takes effect while the
		// worker thread is still busy.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					// Setting the loader state directly is how the loader is cancelled, both here
					// and in onDestroy.
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stops the service after the current work finishes; onDestroy then cancels any
				// loader or expander that is still active.
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent ignores it when it arrives.
		return super.onStartCommand(intent, flags, startId);
	}
}
