/*
 * Runs load, expand and save requests for a playlist one at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Every status change is also written to
 * shared preferences, so the static helpers can query progress from any ContextWrapper without a
 * service reference. A load fills the static current playlist. An expand reads it, rebuilds it
 * from four string-array resources, replaces it and can chain a save. A save writes the current
 * playlist to a file. Cancel requests are handled in onStartCommand before queueing: they set a
 * flag and cancel the active loader or expander.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

import static com.brararex.sholawatremik.sabyanremktahutempe.PlaylistStatus.*;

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

public class Audio306493_PlaylistManager extends IntentService {
	/* Background service that loads, expands and saves playlists,
	 * reporting progress and results through local broadcasts.
	 * The last known status is also persisted in shared preferences.
	 */
	// current playlist, shared through the static accessors
	private static Playlist 			currentPlaylist;

	/**
	 * Returned by getActionPrefix; the action and broadcast names below share this prefix, while
	 * the extra keys use a prefix without the Audio306493 segment.
	 */
	private static final String ACTION_PREFIX = "com.brararex.sholawatremik.sabyanremktahutempe.Audio306493.PlaylistManager.";
	private static final String ACTION_LOAD = "com.brararex.sholawatremik.sabyanremktahutempe.Audio306493.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.brararex.sholawatremik.sabyanremktahutempe.Audio306493.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.brararex.sholawatremik.sabyanremktahutempe.Audio306493.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.brararex.sholawatremik.sabyanremktahutempe.Audio306493.PlaylistManager.action.CANCEL";
	/**
	 * Broadcast names sent through LocalBroadcastManager, so only receivers registered in this
	 * process get them.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.brararex.sholawatremik.sabyanremktahutempe.Audio306493.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.brararex.sholawatremik.sabyanremktahutempe.Audio306493.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.brararex.sholawatremik.sabyanremktahutempe.Audio306493.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.brararex.sholawatremik.sabyanremktahutempe.Audio306493.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.brararex.sholawatremik.sabyanremktahutempe.Audio306493.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.brararex.sholawatremik.sabyanremktahutempe.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.brararex.sholawatremik.sabyanremktahutempe.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.brararex.sholawatremik.sabyanremktahutempe.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.brararex.sholawatremik.sabyanremktahutempe.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.brararex.sholawatremik.sabyanremktahutempe.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.brararex.sholawatremik.sabyanremktahutempe.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brararex.sholawatremik.sabyanremktahutempe.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brararex.sholawatremik.sabyanremktahutempe.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brararex.sholawatremik.sabyanremktahutempe.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * The status is stored here under STATUS_KEY as the enum constant's name, which readStatus
	 * parses back with valueOf.
	 */
	private static final String PREFS_NAME = "com.brararex.sholawatremik.sabyanremktahutempe.Audio306493.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	private LocalBroadcastManager 		broadcaster;						// broadcast intents
	/**
	 * Instance copy of the status; broadcastError and the NOT_LOADED broadcast read it, so
	 * setStatus must run before either.
	 */
	private volatile PlaylistStatus 	status = UNKNOWN;					// store last known status: used by read/write methods
	/**
	 * Written in onStartCommand and read on the worker thread, hence volatile; nothing in this
	 * class clears it, so it stays true for the rest of this instance's life.
	 */
	private volatile boolean 			cancelled;							// set true when cancel request received
	private volatile Playlist.PlaylistExpander 	expander;					// expands the current playlist from resources
	/**
	 * Replaced by each load and save; onDestroy and onStartCommand cancel through its state field.
	 */
	private volatile Playlist.PlaylistLoader 	store;								// actually load/save playlists

	public Audio306493_PlaylistManager() {
		super("Audio306493_PlaylistManager");
	}

	/**
	 * Builds an intent that starts this service to perform a load action. If the service is
	 * already performing a task this action will be queued.
	 */
	static Intent createLoadIntent(Context context, final String filename) {
		Intent intent;
		intent = new Intent(ACTION_LOAD, null, context, Audio306493_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist skip the staleness test, which needs maxAge > 0;
		// without this extra, onHandleIntent would default to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// force load: do not check for age
		return intent;
	}
	
	/**
	 * Returns null when the loader is still running, when the file is stale, or on an I/O failure,
	 * and records the matching status in each case except the still-running one.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		
		store = new Playlist.PlaylistLoader();
		if (store != null) {
			PlaylistStatus errorStatus;
			try {
				// Taken before the load, so the age compares the stored timestamp with the moment
				// the request began.
				final long now = System.currentTimeMillis();
				store.load(this, filename);
				// If the loader still reports running, neither branch runs, null is returned and
				// the status stays LOADING.
				if (!store.isRunning()) {
					// check timestamps
					final long age = now - store.timestamp;
					// With maxAge 86,400,000 (one day) and a timestamp two days old, age is
					// 172,800,000 > maxAge, so the status becomes STALE and null is returned; a
					// timestamp in the future gives a negative age and is also stale.
					if (maxAge > 0L && (age < 0L || age > maxAge)) {
						// don't bother
						setStatus(STALE);
					} else {
						// load or reload the playlist
						playlist = store.getPlaylist(this);
						setStatus(FRESH);
						// AudioService is told before onHandleIntent sends its broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				return playlist;
			} catch (final FileNotFoundException fnfe) {
				// A missing file is recorded as NOT_FOUND, not ERROR_LOADING; this catch must stay
				// ahead of the IOException one because FileNotFoundException is its subclass.
				errorStatus = NOT_FOUND;
			} catch (final IOException ioe) {
				ioe.printStackTrace();
				errorStatus = ERROR_LOADING;
			}
			// Reached only after an exception; the success path returns from inside the try.
			setStatus(errorStatus);
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws if the stored string is not
	 * a constant name, which cannot happen with values written by setStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = UNKNOWN;

		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			final String value = prefs.getString(STATUS_KEY, UNKNOWN.name());
			status = PlaylistStatus.valueOf(value);
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Expand and save act on whatever this holds when their intent is handled.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, or a null or empty filename, ends with ERROR_SAVING and an error
		// broadcast, with no write attempted.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(ERROR_SAVING);
			
			broadcastError(filename, null);
			return;
		}
		setStatus(SAVING);
		store = new Playlist.PlaylistLoader(playlist);
		if (store == null) {
			return;
		}
		try {
			store.save(this, filename);
			
			// Set before broadcasting, so a receiver calling readStatus already sees SAVED.
			setStatus(SAVED);
				
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously on the calling thread, so readStatus returns the new value as
	 * soon as this method returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every caller sets the status just before this, so the extra tells receivers which
		// failure or cancellation occurred.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, not the instance field, so they report the last
	 * stored value even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		
		return status == EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		
		return (status == LOADING || status == EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		
		return (status == SAVING || status == EXPANDING);
	}

	@Override
	public void onCreate() {
		// All broadcast paths depend on this being set before any intent is handled.
		super.onCreate();
		// -- for sending broadcast intents to interested objects
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	
	@Override
	public void onDestroy() {
		// cancel pending loads/saves unless a save is in progress
		if (status != SAVING && store != null && (store.isRunning() || store.isPending())) {
			// A save in progress is left to finish; only a running or pending load is marked
			// cancelled.
			store.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		// The expander is cancelled whatever the status.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Deals with a single Intent: load, expand or save the current Playlist.
	 * Results and errors are reported through local broadcasts.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Used only when the intent lacks the extra; createLoadIntent always supplies 0.
				final long ageThreshold = DateUtils.DAY_IN_MILLIS;
				Playlist playlist;

				// Stored before validation, so isLoadingOrExpanding is true for the whole load.
				setStatus(LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ageThreshold);
				if (filename == null || "".equals(filename)) {
					setStatus(ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAge);
					// has the load been cancelled?
					if (!cancelled && (store == null || !store.isRunning()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only on a successful load.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell why
							// nothing was loaded.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						// cancelled
						setStatus(CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {
				boolean save;
				Playlist playlist;
				String playlistId;
				
				setStatus(EXPANDING);
				// A local snapshot, so a concurrent setCurrentPlaylist cannot change the playlist
				// partway through the expand.
				final Playlist current = currentPlaylist;
				if (current != null) {
					playlistId = current.id;
					// get resources
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it with
					// ERROR_SAVING.
					save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before this point skips the expansion entirely.
					if (cancelled) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else {
						if (current != null) {
							final Resources resources = getResources();
							if (resources != null) {
								// The expander receives only the id and title; the remaining
								// metadata is copied from the current playlist below.
								expander = new Playlist.PlaylistExpander(current.id, current.title);
								if (expander != null) {
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.imageUrl = current.imageUrl;
									expander.description = current.description;
									expander.author = current.author;
									expander.category = current.category;
									playlist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
								} else {
									playlist = null;
								}
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}
					// A cancel during expansion takes priority over any playlist it produced.
					if (expander != null && expander.isCancelled()) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							setStatus(EXPANDED);
							// AudioService is notified before the shared playlist is replaced and
							// the broadcast goes out.
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
							if (save) {
								// Runs on the same worker thread, so the status goes EXPANDED,
								// then SAVING, then SAVED or ERROR_SAVING.
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// There was no current playlist to expand, so there is no id to report either.
					setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again unless its arguments are invalid.
				setStatus(SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the shared playlist holds at this moment, which may be null.
				savePlaylist(currentPlaylist, filename);
				
			} else if (ACTION_CANCEL.equals(action)) {
				
				// nothing to do: cancelling is handled in onStartCommand
				
			}
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// This runs before the intent is queued, so a cancel takes effect at once even while the
		// worker is busy with an earlier request.
		if (intent != null) {
			// cancel pending operations first
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// set the cancelled flag
				cancelled = true;
				if (store != null) {
					store.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Requests a stop, which leads to onDestroy cancelling the loader and expander
				// again.
				stopSelf();
			}
		}
		// The cancel intent is queued too, but onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
