/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread, and
 * reports each outcome through in-process LocalBroadcastManager broadcasts named by the ACTION_
 * and EXTRA_ strings below. A load reads a playlist file and, if it is young enough, stores it in
 * the static currentPlaylist. An expand builds a new playlist from that current one plus four
 * string-array resources, and may then save it. A save writes currentPlaylist to a file. Each step
 * records a PlaylistStatus both in a field and in a private preference file, so other components
 * can poll it through the static is... helpers, while a cancel intent is acted on in
 * onStartCommand ahead of the queue.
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

public class Audio306516_PlaylistManager extends IntentService {

	/**
	 * Request actions are matched in onHandleIntent and share this prefix with the broadcast
	 * names, while the extras below use a different prefix.
	 */
	final static String ACTION_PREFIX = "com.brararex.sholawatremik.sabyanremktahutempe.Audio306516.PlaylistManager.";
	final static String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	final static String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	final static String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	final static String ACTION_CANCEL_PLAYLIST_MANAGER = ACTION_PREFIX + "action.CANCEL";

	final static String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	final static String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	final static String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	final static String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	final static String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	final static String EXTRA_PREFIX = "com.brararex.sholawatremik.sabyanremktahutempe.PlaylistManager.extra.";
	final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	/**
	 * Preference file and key that hold the name of the last PlaylistStatus; setStatus writes them
	 * and readStatus reads them.
	 */
	final static String PLAYLIST_MANAGER_PREFERENCE_FILE = "com.brararex.sholawatremik.sabyanremktahutempe.Audio306516.PlaylistManager";
	final static String PLAYLIST_MANAGER_STATUS_PREFERENCE = "STATUS";

	public Audio306516_PlaylistManager() {
		super("Audio306516_PlaylistManager");
	}

	/**
	 * Prefix shared by the manager's actions and broadcasts
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Builds a load request for startService; with a max age of 0 the staleness test in
	 * loadPlaylist is skipped, whereas an intent without this extra falls back to one day in
	 * onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio306516_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 msec: load the file
														// regardless of last
														// modification time
		return intent;
	}

	/**
	 * Reads fileName through a new PlaylistLoader, kept in the loader field so a cancel can reach
	 * it, and returns the playlist or null; the stale, missing-file and read-error paths record
	 * why in the status, while a cancelled or failed loader returns null without changing it.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				long now = System.currentTimeMillis();

				loader.load(this, fileName);
				if(loader.isCancelled() || loader.hasFailed()){
					return playlist;
				}

				// now is taken before load, so a file modified in the future gives a
				// negative age.
				long ageMillisecs = now - loader.timestamp;
				
				// Rejects the file when a positive limit is given and its age falls outside
				// 0..maxAgeMillisecs; with the one-day default of 86,400,000 ms, a file stamped
				// 90,000,000 ms before now is STALE, while one stamped 1,000 ms before is loaded.
				if (maxAgeMillisecs > 0L && (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs)) {
					// this file is older (or newer) than the maximum specified
					// age; don't load it, and return a null playlist
					setStatus(PlaylistStatus.STALE);
					playlist = null;
				} else {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is handed the playlist here, before onHandleIntent broadcasts
					// ACTION_PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				}

			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught ahead of its parent IOException, so a missing
				// file is told apart from a read error.
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);				
				playlist = null;
			}
		}

		return playlist;
	}

	/**
	 * Reads the status written by setStatus from any context, giving UNKNOWN when nothing has been
	 * stored yet; Enum.valueOf throws IllegalArgumentException if the stored text is not a
	 * PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences statusPreferences = context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCE_FILE, Context.MODE_PRIVATE);
		if (statusPreferences != null && statusPreferences.contains(PLAYLIST_MANAGER_STATUS_PREFERENCE)) {
			status = PlaylistStatus.valueOf(statusPreferences.getString(PLAYLIST_MANAGER_STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void savePlaylist(Playlist playlist, String fileName) {

		// A null or empty file name, or no playlist, ends in ERROR_SAVING and an ACTION_ERROR
		// broadcast without touching the disk.
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is replaced by a saving loader, which onDestroy does not mark
			// cancelled while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcaster.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Keeps the field used in outgoing broadcasts and the preference read by readStatus in step;
	 * commit writes synchronously, so the new value is stored before the caller's next broadcast.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences statusPreferences = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCE_FILE, Context.MODE_PRIVATE);
		if (statusPreferences != null) {
			SharedPreferences.Editor editor = statusPreferences.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MANAGER_STATUS_PREFERENCE, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends ACTION_ERROR with the current status name, so setStatus must run first; the filename
	 * and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Fields
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives each service instance; expand reads it, and load, expand and
	 * setCurrentPlaylist replace it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while the worker thread
	 * creates and uses these objects.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Set in onCreate, which runs before any onHandleIntent call sends a broadcast.
	 */
	private LocalBroadcastManager broadcaster;
	@Override
	public void onCreate() {

		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// On teardown, marks a running or pending loader and expander as cancelled, skipping the
		// loader while the status is SAVING.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			// Load playlist from a playlist file
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); // one day
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
					// Cancellation is checked first, so a playlist returned just before a cancel
					// is still discarded and reported as CANCELLED_LOADING.
					if (cancelled || loader != null && loader.isCancelled() ||
							expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						// Covers the STALE, NOT_FOUND and ERROR_LOADING results and passes the
						// status name so receivers can tell them apart; after a failed loader the
						// status here is still LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			}

			// Expand the current playlist's track specifications using the
			// given resource arrays
			else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a playlist already in currentPlaylist, from an earlier load or
				// setCurrentPlaylist; without one the result is ERROR_EXPANDING with neither a
				// filename nor an id.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					String playlistId = sourcePlaylist.id;
					int sourceFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename extra is null and passes the empty-string test, in which
					// case savePlaylist later reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;
					// A cancel that arrived before this point ends the job before any resources
					// are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							String[] sourceFiles = null;
							String[] titles = null;
							String[] descriptions = null;
							String[] trackTypes = null;
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (expander != null) {
								// All four resource ids must come from the intent; each array is
								// read in full before the expander copies the source playlist's
								// metadata and builds the new track list.
								sourceFiles = res.getStringArray(sourceFilesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descriptionsResId);
								trackTypes = res.getStringArray(trackTypesResId);
								expander.description = sourcePlaylist.description;
								expander.imageUrl = sourcePlaylist.imageUrl;
								expander.author = sourcePlaylist.author;
								expander.category = sourcePlaylist.category;
								playlist = expander.expand(sourceFiles, titles, descriptions, trackTypes).getPlaylist();
							}
						}
					}

					// An expander cancelled from the main thread overrides whatever expand
					// returned.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);						
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the source as currentPlaylist before
							// the broadcast, so receivers calling getCurrentPlaylist see it.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}

						// Saving comes after the EXPANDED broadcast, so receivers get
						// ACTION_PLAYLIST_EXPANDED first and then ACTION_PLAYLIST_SAVED or
						// ACTION_ERROR.
						if (saveAfterExpanding) {
							savePlaylist(playlist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			// Handle save tracks playlist
			else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds when this intent reaches the head of the
				// queue.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL_PLAYLIST_MANAGER.equals(action)) {
				// Do nothing. This action is handled in onStartCommand()
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * These helpers read the stored status rather than the field, so they work without a reference
	 * to the running service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context); 
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL_PLAYLIST_MANAGER.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// The cancelled flag stays set for this instance, so a later load or expand it
				// handles reports a cancelled status.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
