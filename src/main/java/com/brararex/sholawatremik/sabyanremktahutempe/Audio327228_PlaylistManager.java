/*
 * Runs playlist commands one at a time on the IntentService worker thread: LOAD reads a playlist
 * file and can reject it by age, EXPAND builds a playlist from four string-array resources, and
 * SAVE writes the current playlist to a file. Results go out as local broadcasts. Each step also
 * records its PlaylistStatus in the field and in SharedPreferences, so the static is* helpers can
 * query progress from another component. The static currentPlaylist carries data between commands:
 * LOAD sets it, EXPAND reads and replaces it, and SAVE writes it out. CANCEL is handled on the
 * main thread in onStartCommand, which sets flags the worker checks.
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

/**
 Runs in a background service thread. Receives commands and sends back response messages via an Intent.
 If an action is currently continuously in progress when a command is received, the new command is queued until the current one completes.
 */
public class Audio327228_PlaylistManager extends IntentService {
	/**
	 * Every command and broadcast action below is built from this prefix, so changing it renames
	 * them all and every receiver must match.
	 */
	public static String getActionPrefix() {return "com.brararex.sholawatremik.sabyanremktahutempe.Audio327228.PlaylistManager.";}
	/**
	 * Volatile because onDestroy() reads it on the main thread while
	 * onHandleIntent() writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, by CANCEL in onStartCommand, so for the rest of this service instance
	 * every LOAD or EXPAND reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a destroyed service instance. LOAD and EXPAND write it; EXPAND, SAVE
	 * and getCurrentPlaylist read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Holds the most recent loader, whether it was created for loading or for saving. The main
	 * thread sets its state to CANCELLED through this field.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	/**
	 * Kept in a field so onStartCommand and onDestroy can cancel an expansion while the worker is
	 * inside expand().
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set in onCreate. Every response goes through it, so only receivers registered with
	 * LocalBroadcastManager in this process get results.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * The name passed to super names the worker thread.
	 */
	public Audio327228_PlaylistManager() {
		super("Audio327228_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while a load in progress is stopped by forcing its
		// loader state to CANCELLED.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.playlistStore != null && this.playlistStore.isRunning()) this.playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) this.expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored, and no broadcast is sent for it.
		if (intent == null) return;
        
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
        	// Set before the filename is validated, so isLoading() reports true from the start of
        	// the command.
        	this.setStatus(PlaylistStatus.LOADING);
        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
        	// Without the extra, the maximum age defaults to one day; createLoadIntent passes 0
        	// instead.
        	final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        	// A null or empty filename gives ERROR_LOADING, and the error broadcast then has no
        	// filename extra when it is null.
        	if (filename == null || "".equals(filename)) {
            	this.setStatus(PlaylistStatus.ERROR_LOADING);
            	this.broadcastError(filename, null);
        	} else {
        		final Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
        		// Cancellation wins even if a playlist was returned. The expander checked here can
        		// be one left over from an earlier EXPAND.
        		if (this.cancelled || (this.playlistStore != null && this.playlistStore.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
        			this.setStatus(PlaylistStatus.CANCELLED_LOADING);
        			this.broadcastError(filename, null);
        		} else if (playlist != null) {
        			if (playlist != null) {
        				final Intent broadcastIntent = new Intent();
        				broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
        				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        				// The shared playlist is replaced only on a successful load, so a failed
        				// load leaves the previous one for EXPAND and SAVE.
        				Audio327228_PlaylistManager.currentPlaylist = playlist;
        				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        				this.broadcastManager.sendBroadcast(broadcastIntent);
    		        }
        		} else {
    				// The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
    				// ERROR_LOADING. It stays LOADING when the loader reports failure without
    				// throwing.
    				final Intent broadcastIntent = new Intent();
    				broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    				broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
    				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    				this.broadcastManager.sendBroadcast(broadcastIntent);
        		}
        	}
        } else if (ACTION_EXPAND.equals(action)) {
        	this.setStatus(PlaylistStatus.EXPANDING);
        	// Comes from an earlier LOAD, EXPAND or setCurrentPlaylist call.
        	final Playlist playlist = Audio327228_PlaylistManager.currentPlaylist;
        	if (playlist == null) {
        		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
        		this.broadcastError(null, null);
        		return;
        	}
        	final String playlistId = playlist.id;
        	// A missing resource id defaults to 0, and getStringArray(0) throws
        	// Resources.NotFoundException out of onHandleIntent, so callers must supply all four
        	// ids.
        	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        	final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        	final String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
        	// A null filename passes this test. With the flag set, savePlaylist then reports
        	// ERROR_SAVING after the expansion succeeds.
        	final boolean saveAfterExpanding = !"".equals(expandedFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        	Playlist expandedPlaylist = null;
        	if (this.cancelled) {
        		this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    			this.broadcastError(null, playlistId);
    			return;
            } else if (playlist != null) {
            	final Resources r = this.getResources();
            	if (r != null) {
	            	// Only id and title go through the constructor; the remaining metadata is
	            	// copied from the source playlist below.
	            	this.expander = new Playlist.PlaylistExpander(playlistId, playlist.title);
	            	if (this.expander != null) {
		            	final String[] files = r.getStringArray(filesResId);
		            	final String[] titles = r.getStringArray(titlesResId);
		            	final String[] descs = r.getStringArray(descsResId);
		            	final String[] trackTypes = r.getStringArray(trackTypesResId);
		            	this.expander.category = playlist.category;
		            	this.expander.author = playlist.author;
		            	this.expander.description = playlist.description;
		            	this.expander.imageUrl = playlist.imageUrl;
		            	// The four arrays are passed in the same order they were read.
		            	expandedPlaylist = this.expander.expand(files, titles, descs, trackTypes).getPlaylist();
	            	}
            	}
            }
	        // Cancellation during expand() takes precedence over any playlist it produced.
	        if (this.expander != null && this.expander.isCancelled()) {
	        	this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    			this.broadcastError(null, playlistId);
            } else if (expandedPlaylist != null) {
        		this.setStatus(PlaylistStatus.EXPANDED);
    			// AudioService is told before the broadcast. currentPlaylist is replaced before
    			// sendBroadcast, so receivers already see the expanded playlist.
    			AudioService.onPlaylistExpanded(expandedPlaylist);
		        if (expandedPlaylist != null) {
    				final Intent broadcastIntent = new Intent();
    				broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    				Audio327228_PlaylistManager.currentPlaylist = expandedPlaylist;
    				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
    				this.broadcastManager.sendBroadcast(broadcastIntent);
    		    }
            	// Runs after the EXPANDED broadcast, and savePlaylist overwrites the status with
            	// SAVING and then SAVED or ERROR_SAVING.
            	if (saveAfterExpanding) {
    	        	this.savePlaylist(expandedPlaylist, expandedFilename);
    	        }
            } else {
            	this.setStatus(PlaylistStatus.ERROR_EXPANDING);
    			this.broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
    		// While the status is SAVING, onDestroy leaves playlistStore running.
    		this.setStatus(PlaylistStatus.SAVING);
	        final Playlist playlist = Audio327228_PlaylistManager.currentPlaylist;
        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
        	// A null current playlist, or a null or empty filename, gives ERROR_SAVING.
        	this.savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
        	// Cancelling is handled in onStartCommand().
        }
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so CANCEL takes effect while the
		// worker is still busy with another command. The CANCEL intent is still passed to super
		// and reaches onHandleIntent, where it does nothing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
    		this.cancelled = true;
    		// Immediately allow these to cancel.
	        if (this.playlistStore != null) this.playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
	        if (this.expander != null) this.expander.cancel();
	        
			// stopSelf() without a start id asks the service to stop even with commands still
			// queued, and onDestroy then repeats the cancellation.
			this.stopSelf();
		}
		    	
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Creates a new loader for each call. It returns null when the file is stale, not found,
	 * unreadable, cancelled or failed, and sets a matching status in all but the last two cases.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		this.playlistStore = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (this.playlistStore != null) {
    		try {
        		// The age is measured from the start of the request, not from when load() returns.
        		final long startTime = System.currentTimeMillis();
        		this.playlistStore.load(this, filename);
        		if (!this.playlistStore.isCancelled() && !this.playlistStore.hasFailed()) {
			        // Check if the file age is greater than the maxAgeMillisecs.
	        		long ageMillisecs = startTime - this.playlistStore.timestamp;
	        		// Example with a one-day limit: a file timestamped two days before startTime
	        		// gives an age of 172800000 ms, which exceeds 86400000, so the result is STALE
	        		// and null. A timestamp later than startTime gives a negative age and is also
	        		// STALE. A limit of 0 or less skips the check.
	        		if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
	        			this.setStatus(PlaylistStatus.STALE);
	        			return null;
	        		} else {
			        	playlist = this.playlistStore.getPlaylist(this);
			    		this.setStatus(PlaylistStatus.FRESH);
			    		// AudioService is notified on the worker thread, before onHandleIntent
			    		// sends PLAYLIST_LOADED.
			    		AudioService.onPlaylistLoaded(playlist);
	        		}
        		}
			} catch (FileNotFoundException e) {
        		// FileNotFoundException is a subclass of IOException, so this clause must come
        		// first, or NOT_FOUND would never be reported.
        		this.setStatus(PlaylistStatus.NOT_FOUND);
        	} catch (IOException e) {
        		e.printStackTrace();
        		this.setStatus(PlaylistStatus.ERROR_LOADING);
        	}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
        	this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
        } else {
        	this.setStatus(PlaylistStatus.SAVING);
			// Replaces playlistStore with a loader that wraps the playlist to be written.
			this.playlistStore = new Playlist.PlaylistLoader(playlist);
			if (this.playlistStore != null) {
				try {
					this.playlistStore.save(this, filename);
					// Reached only if save() returns without throwing.
					this.setStatus(PlaylistStatus.SAVED);
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					this.broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(filename, null);
				}
			}
        }
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		// commit() writes synchronously, so a readStatus call made after setStatus returns sees
		// the new value.
		final SharedPreferences pref = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (pref != null) {
			final SharedPreferences.Editor ed = pref.edit();
			if (ed != null) {
				ed.putString("STATUS", newStatus.name());
				ed.commit();
			}
		}
	}
	
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus retStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences pref = c.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// Falls back to UNKNOWN when the key was never written. The stored string always comes
		// from a PlaylistStatus name() in setStatus.
		if (pref != null && pref.contains("STATUS")) retStatus = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return retStatus;
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before the call, so receivers can tell, for example,
		// NOT_FOUND from CANCELLED_LOADING.
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	final static boolean isExpanding(ContextWrapper c) {
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING also counts as loading.
	 */
	final static boolean isLoading(ContextWrapper c) {
		final PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Also true while EXPANDING, since EXPAND may end with a save.
	 */
	static final boolean isSaving(ContextWrapper c) {
		final PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The SharedPreferences file where setStatus stores the status and readStatus reads it back.
	 */
	private static final String PREFS_NAME = "com.brararex.sholawatremik.sabyanremktahutempe.Audio327228.PlaylistManager";

	/**
	 * Command actions are private to this class, while the broadcast actions have package
	 * visibility so receivers in the package can match them.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	private static final String PKG = "com.brararex.sholawatremik.sabyanremktahutempe";
	public static final String EXTRA_STATUS = PKG + ".PlaylistManager.extra.STATUS";
	/**
	 * Used both as a command parameter and in the LOADED, NOT_LOADED, SAVED and ERROR broadcasts.
	 */
	private static final String EXTRA_FILENAME = PKG + ".PlaylistManager.extra.FILENAME";
	static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String EXTRA_MAX_AGE_MILLISECS = PKG + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
	public static final String EXTRA_PLAYLIST_ID = PKG + ".PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = PKG + ".PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = PKG + ".PlaylistManager.extra.TITLES_RES_ID";
	  
	private static final String EXTRA_DESCRIPTIONS_RES_ID = PKG + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = PKG + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = PKG + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 Creates an intent that loads a playlist asynchronously. When loaded, a PLAYLIST_LOADED broadcast is sent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// An explicit intent, so it starts this service directly; the caller still has to call
		// startService with it.
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio327228_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0); // 0 disables the age check
		return intent;
	}
	
	/**
	 * Returns whatever the last successful LOAD or EXPAND or setCurrentPlaylist stored; this is
	 * null until one of them has run.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}
