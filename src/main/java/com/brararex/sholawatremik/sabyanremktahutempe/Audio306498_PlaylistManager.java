/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports every
 * outcome as a local broadcast whose action starts with ACTION_PREFIX. Each step records a
 * PlaylistStatus in private shared preferences, so other components can poll progress through
 * readStatus and the is* helpers. Loading reads a file through Playlist.PlaylistLoader and can
 * reject it by age. Expanding builds a new playlist from the static lastPlaylist plus four
 * string-array resources. Saving writes lastPlaylist, or a freshly expanded playlist, to a file.
 * Expand and save therefore only succeed after broadcastPlaylist or setLastPlaylist has set
 * lastPlaylist.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio306498_PlaylistManager extends IntentService {
	/**
	 * Prefix for the request actions below and for every broadcast action this service sends, so
	 * receivers filter on getActionPrefix() plus a suffix.
	 */
	private static final String ACTION_PREFIX = "com.brararex.sholawatremik.sabyanremktahutempe.Audio306498.PlaylistManager.";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	private static final String EXTRA_PREFIX = "com.brararex.sholawatremik.sabyanremktahutempe.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * Private preferences file that holds the last status under PREF_KEY_STATUS, read back by
	 * readStatus.
	 */
	private static final String PREFS_NAME = "com.brararex.sholawatremik.sabyanremktahutempe.Audio306498.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";

	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * The task and flag fields are volatile because onStartCommand and onDestroy run on the main
	 * thread while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistExpander expandTask;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives each service instance; IntentService stops itself once its queue is
	 * empty.
	 */
	private static Playlist lastPlaylist = null;
	
	public Audio306498_PlaylistManager() {
		super("Audio306498_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Used to broadcast results to the activities in the application
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy(){
		// The loader is marked cancelled unless a save is in progress, so destroying the service
		// does not cut a save short.
		if (this.status != PlaylistStatus.SAVING && this.loadTask != null && this.loadTask.isRunning()){
			this.loadTask.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (this.expandTask != null && (this.expandTask.isPending() || this.expandTask.isRunning())){
			this.expandTask.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String intentAction = intent.getAction();
			if (ACTION_LOAD.equals(intentAction)) {
				// Load request - get the playlist filename
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day; createLoadIntent passes 0, which turns the age check in
				// loadPlaylist off.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				if (filename != null && !"".equals(filename)) {					
					// Load the playlist
					final Playlist playlist = this.loadPlaylist(filename, maxAge);

					// Cancellation is tested before the null check, so a cancelled load reports
					// CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
					if (this.cancelled || (this.loadTask != null && this.loadTask.isCancelled()) || ( this.expandTask!= null && this.expandTask.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else if (playlist ==  null) {
						// Playlist wasn't loaded
						final Intent finishedIntent = new Intent();
						finishedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
						finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						finishedIntent.putExtra(EXTRA_STATUS, this.status.name());
						finishedIntent.putExtra(EXTRA_FILENAME, filename);
						this.broadcastManager.sendBroadcast(finishedIntent);
					} else if (playlist != null) {
						// Broadcast the playlist
						this.broadcastPlaylist(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED", playlist, filename, playlist.id);
					}
				} else {
					// A missing or empty filename never reaches the loader.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(intentAction)) {
				// Expand request - get the playlist settings
				this.setStatus(PlaylistStatus.EXPANDING);
				String lastPlaylistId = null; 
				Playlist playlist = null;

				// Copied into a local so a broadcast on another path cannot swap the playlist
				// halfway through this request.
				Playlist sourcePlaylist = lastPlaylist;
				boolean saveAfterExpanding = false;
				int filesResId = 0, titlesResId = 0, descriptionsResId = 0, trackTypesResId = 0;
				String filename = null;
				
				if (sourcePlaylist != null){
					lastPlaylistId = sourcePlaylist.id;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME); 
					// Only a null filename or a non-empty one passes this test; with null,
					// savePlaylist later reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
					if (this.cancelled) {
						playlist = null;
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null){
						final Resources res = this.getResources();
						String[] audioFiles = null, audioTitles = null, audioDes = null, audioTypes = null;
						if (res != null){
							this.expandTask = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (this.expandTask != null) {
								// Each id must name a string-array resource; the default of 0
								// names none.
								audioFiles = res.getStringArray(filesResId);
								audioTitles = res.getStringArray(titlesResId);
								audioDes = res.getStringArray(descriptionsResId);
								audioTypes = res.getStringArray(trackTypesResId);
								
								this.expandTask.description = sourcePlaylist.description;
								this.expandTask.imageUrl = sourcePlaylist.imageUrl;
								this.expandTask.category = sourcePlaylist.category;
								this.expandTask.author = sourcePlaylist.author;
								// The new playlist keeps the source playlist's id, title,
								// description, image, category and author, with its tracks built
								// from the four arrays.
								playlist = this.expandTask.expand(audioFiles, audioTitles, audioDes, audioTypes).getPlaylist();
							}
						}
					}
			
					// Cancellation takes priority over a returned playlist, so a cancelled expand
					// is never broadcast as expanded.
					if (this.expandTask != null && this.expandTask.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, lastPlaylistId);
					} else if (playlist != null) {
						// Notify audio service
						this.setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast, and the broadcast also makes
						// this expanded playlist the new lastPlaylist.
						AudioService.onPlaylistExpanded(playlist);
	
						// Broadcast the playlist
						this.broadcastPlaylist(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED", playlist, null, playlist.id);
						
						if (saveAfterExpanding){
							// Save the playlist
							this.savePlaylist(playlist, filename);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, lastPlaylistId);
					}
				}else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(intentAction)) {
				// Save request - get the filename
				this.setStatus(PlaylistStatus.SAVING);
				// Saving has no playlist extra; it always writes whatever lastPlaylist holds at
				// this moment.
				Playlist sourcePlaylist = lastPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				this.savePlaylist(sourcePlaylist, filename);
			} else if (ACTION_CANCEL.equals(intentAction)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as soon as startService is called, before the
		// intent is queued. This lets a cancel reach a load or expand that is already running,
		// while the cancel intent itself becomes a no-op in onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.loadTask != null){
				this.loadTask.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (this.expandTask != null){
				this.expandTask.cancel();
			}
			this.stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(Playlist playlist, String filename){
		// A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
		// broadcast.
		if (playlist == null || filename  == null || "".equals(filename)){
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}
		
		// Set again here because the expand path calls this method directly, without the SAVING
		// status that ACTION_SAVE sets.
		this.setStatus(PlaylistStatus.SAVING);
		// The loader doubles as the writer, and assigning it to loadTask lets onDestroy see the
		// save through the status check.
		this.loadTask = new Playlist.PlaylistLoader(playlist);
		if (this.loadTask != null) {
			try {
				this.loadTask.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				
				// Broadcast an intent with the filename of the playlist
				final Intent finishedIntent = new Intent();
				finishedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
				finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				finishedIntent.putExtra(EXTRA_FILENAME, filename);
				this.broadcastManager.sendBroadcast(finishedIntent);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_SAVING);
				this.broadcastError(filename, null);
			}
		}
	}
	
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		this.loadTask = new Playlist.PlaylistLoader();
		if (this.loadTask != null) {
			try {
				// Taken before load, so time spent loading does not add to the age.
				final long now = System.currentTimeMillis();
				this.loadTask.load(this, filename);
				if (!this.loadTask.isCancelled() && !this.loadTask.hasFailed()){
					// A positive maxAge rejects playlists older than it (or dated in the future)
					final long age = now - this.loadTask.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						playlist = this.loadTask.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						// Only a fresh playlist reaches AudioService; stale or failed loads return
						// null.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void setStatus(PlaylistStatus status) {
		// The field feeds the broadcasts, and the preference lets components outside this service
		// read the status.
		this.status = status;
		
		final SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_KEY_STATUS, status.name());
				// commit writes synchronously, so a readStatus call made after a broadcast arrives
				// sees the matching status; blocking is acceptable on the worker thread.
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status name, so callers set the status before calling. The filename and
	 * playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null){
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null){
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylist(
	    final String action,
	    final Playlist playlist,
	    final String filename,
	    final String playlistId
	) {
		final Intent finishedIntent = new Intent();
		finishedIntent.setAction(action);
		finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The intent carries only ids and the filename, so receivers fetch the playlist itself
		// through getLastPlaylist.
		lastPlaylist = playlist;
		if (filename != null){
			finishedIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null){
			finishedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(finishedIntent);
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}
	
	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been written yet; valueOf throws if the stored name
	 * matches no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings =
		    contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING also counts as loading here.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING also counts as saving, since an expand request may end in a save.
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Builds a load request for startService with a max age of 0, so the loaded playlist is never
	 * rejected as stale.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio306498_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

}
