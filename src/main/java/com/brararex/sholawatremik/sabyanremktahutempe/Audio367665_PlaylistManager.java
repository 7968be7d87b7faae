/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus in the
 * volatile field and in private shared preferences, so the static readStatus helpers can query
 * progress from any context. A loaded or expanded playlist is kept in the static loadedPlaylist,
 * and later SAVE and EXPAND requests read it from there. CANCEL requests are handled in
 * onStartCommand on the main thread, which sets flags that the worker checks after loading and
 * before or after expanding.
 */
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

public class Audio367665_PlaylistManager extends IntentService {
    /**
     * Common prefix for every action and broadcast name, also returned by prefix().
     */
    private static final String PREFIX =
            "com.brararex.sholawatremik.sabyanremktahutempe.Audio367665.PlaylistManager.";
    /**
     * Matched by onHandleIntent and, for CANCEL, by onStartCommand before the intent is queued.
     */
    private static final String ACTION_LOAD = String.format("%saction.LOAD", PREFIX);
    private static final String ACTION_EXPAND = String.format("%saction.EXPAND", PREFIX);
    private static final String ACTION_SAVE = String.format("%saction.SAVE", PREFIX);
    private static final String ACTION_CANCEL = String.format("%saction.CANCEL", PREFIX);
    /**
     * Extra keys use a prefix without the Audio367665 segment, so they differ from PREFIX; senders
     * and receivers must use these exact strings.
     */
    private static final String EXTRA_STATUS =
            "com.brararex.sholawatremik.sabyanremktahutempe.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME =
            "com.brararex.sholawatremik.sabyanremktahutempe.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
            "com.brararex.sholawatremik.sabyanremktahutempe.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.brararex.sholawatremik.sabyanremktahutempe.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.brararex.sholawatremik.sabyanremktahutempe.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.brararex.sholawatremik.sabyanremktahutempe.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID =
            "com.brararex.sholawatremik.sabyanremktahutempe.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.brararex.sholawatremik.sabyanremktahutempe.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.brararex.sholawatremik.sabyanremktahutempe.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Preference file written by setStatus and read by readStatus; it holds only the last status
     * under PREF_STATUS.
     */
    private static final String PREFS_NAME =
            "com.brararex.sholawatremik.sabyanremktahutempe.Audio367665.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    private static final String BROADCAST_PLAYLIST_LOADED =
            String.format("%sbroadcast.PLAYLIST_LOADED", PREFIX);
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            String.format("%sbroadcast.PLAYLIST_NOT_LOADED", PREFIX);
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            String.format("%sbroadcast.PLAYLIST_EXPANDED", PREFIX);
    private static final String BROADCAST_PLAYLIST_SAVED =
            String.format("%sbroadcast.PLAYLIST_SAVED", PREFIX);
    private static final String BROADCAST_ERROR = String.format("%sbroadcast.ERROR", PREFIX);
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000, which still fits in int arithmetic; it applies only to
     * LOAD intents without the max-age extra, because createLoadIntent always passes 0.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 1 day in millisecs
    
    /**
     * Static so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty; later SAVE and EXPAND requests depend on it.
     */
    private static Playlist loadedPlaylist = null;
    
    /**
     * Volatile because these fields are written on the worker thread and read or changed from
     * onStartCommand and onDestroy on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL request and never cleared, so every later LOAD or EXPAND handled by the
     * same instance is reported as cancelled.
     */
    private volatile boolean cancelled = false;
    private LocalBroadcastManager broadcastManager = null;    
    
    public Audio367665_PlaylistManager() {
        super("Audio367665_PlaylistManager");
    }

    public static String prefix() {
        return PREFIX;
    }
    
    final static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio367665_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 takes the branch in load that accepts the file whatever its timestamp.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // set to zero to always reload
        return intent;
    }
    
    /**
     * Returns the playlist read from filename, or null when the file is missing, unreadable,
     * stale, failed or cancelled, and sets the matching status. With a positive maxAgeMillisecs
     * the file must be between 0 and maxAgeMillisecs old; for example, with the 86,400,000
     * default, a file stamped 90,000,000 ms ago gives STALE and null, and a timestamp in the
     * future gives a negative age, which is also stale.
     */
    private Playlist load(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before reading, so the time spent loading does not count toward the file's
                // age.
                long nowMillisec = System.currentTimeMillis();
                
                // Try to load playlist from file
                loader.load(this, filename);
                // A cancelled or failed loader that throws nothing leaves status at LOADING and
                // result null.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMillisecs = nowMillisec - loader.timestamp;
                    if (maxAgeMillisecs > 0) {
                        if (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs) {
                            result = loader.getPlaylist(Audio367665_PlaylistManager.this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is told here, but loadedPlaylist is only set later, in
                            // broadcastPlaylistLoaded.
                            AudioService.onPlaylistLoaded(result);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                            result = null;
                        }
                    } else {
                        result = loader.getPlaylist(Audio367665_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return result;
    }
    
    /**
     * Defaults to UNKNOWN when no status was ever stored; setStatus writes only enum names, so
     * valueOf can parse the stored value.
     */
    static final PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        
        SharedPreferences settings =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(settings.getString
                    (PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        
        return result;
    }
    
    static final boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * The status is persisted, so after a run that ended without a final setStatus these checks
     * still see LOADING, EXPANDING or SAVING.
     */
    static final boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static final boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    final static Playlist getPlaylist() {
        return loadedPlaylist;
    }
    
    /**
     * Replaces the playlist that later SAVE and EXPAND requests work on.
     */
    final static void setPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }
    
    /**
     * Updates the in-memory field used in broadcasts and persists it; commit() writes
     * synchronously, so readStatus sees the new value once this returns.
     */
    private final void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast helpers depend on this being set, which holds because onHandleIntent runs
        // only after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // While saving, the loader field holds the loader created by save(), so it is not marked
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, so a CANCEL takes effect while a queued
        // LOAD or EXPAND is still running; the CANCEL intent is still passed to super and ends up
        // in the empty branch of onHandleIntent.
        if (intent != null) {
            // Intercept CANCEL requests, so we don't have to wait for the
            // current event to finish before cancellation can happen.
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The day-long default applies only when the extra is absent.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DEFAULT_MAX_AGE_MILLISECS);
            // A null or empty filename fails at once; broadcastError includes the filename only
            // when it is non-null, so an empty string is sent but null is not.
            if (filename == null || "".equals(filename)) { // missing filename parameter
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                Playlist p = load(filename, maxAgeMillisecs);
                // Cancellation is checked after load returns; the expander check also covers an
                // expansion cancelled earlier in the same instance.
                if (!cancelled && (loader == null || !loader.isCancelled()) &&
                        (expander == null || !expander.isCancelled())) {
                    // If the playlist was successfully loaded
                    if (p != null) {
                        broadcastPlaylistLoaded(p, filename);
                    // If the playlist was NOT successfully loaded
                    } else {
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else { // if cancelled
                    // This replaces whatever status load() had already set, including FRESH.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Builds an expanded playlist from four parallel string-array resources named by the
            // res-id extras, copying id, title, author, description, image and category from the
            // current playlist; all four extras must name string-array resources, because
            // getStringArray is called on each.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist currentPlaylist = loadedPlaylist;
            if (currentPlaylist != null) {
                String playlistId = currentPlaylist.id;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check: with the save flag set, save(p, null) runs
                // and reports ERROR_SAVING, while an empty filename skips saving.
                boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist p = null;
                // Checked before any resources are read, so a CANCEL that arrived earlier skips
                // the expansion entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else {
                    if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expand runs, so onStartCommand and
                            // onDestroy can cancel it mid-run.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.author = currentPlaylist.author;
                                expander.description = currentPlaylist.description;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                expander.category = currentPlaylist.category;
                                p = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                            }
                        }
                    }
                }

                // When resources or the expander are null, p stays null and the result is
                // ERROR_EXPANDING.
                if (expander == null || !expander.isCancelled()) { // if NOT cancelled
                    if (p != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // broadcastPlaylistExpanded also stores p in loadedPlaylist; the optional
                        // save then runs inside this same call, so the status moves from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        AudioService.onPlaylistExpanded(p);
                        broadcastPlaylistExpanded(p);
                        // If we got a playlist and want to save it, 
                        // do so from within this same service execution.
                        if (save) {
                            save(p, filename);
                        }
                    } else { // If we failed to get an expanded playlist
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else { // if cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else { // if there is no playlist to expand
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves the static loadedPlaylist; if nothing was loaded or expanded, save reports
            // ERROR_SAVING.
            save(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellations are intercepted by onStartCommand, 
            // so they don't wait for the service to spool up.
        }
    }
    
    /**
     * Writes p to filename through a new PlaylistLoader that replaces the loader field; only
     * IOException is caught, and it gives ERROR_SAVING plus an error broadcast.
     */
    private void save(Playlist p, String filename) {
        if (p == null || filename == null || "".equals(filename)) { // missing playlist or filename parameter
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(p);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
    
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            // Send back a broadcast to let the caller know our excitement
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static playlist is updated here, so a successful load only becomes visible to
            // getPlaylist when this broadcast is sent.
            loadedPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }
    
    private void broadcastPlaylistNotLoaded(String filename) {
        // PlaylistManager could not load the playlist file
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the loader
        // failed without an exception.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            // Send back a broadcast to clue the caller in that we succeeded!
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // As in the load broadcast, the expanded playlist becomes the one that later SAVE and
            // EXPAND requests use.
            loadedPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }
    
    private void broadcastPlaylistSaved(String filename) {
        // Let the caller know we were able to save the playlist
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    private void broadcastError(String filename, String playlistId) {
        // Send back a broadcast to let the caller know we're upset!
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers which failure occurred, for example ERROR_LOADING,
        // CANCELLED_LOADING, ERROR_EXPANDING, CANCELLED_EXPANDING or ERROR_SAVING.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        // Filename and playlist id are optional extras, so receivers must handle their absence.
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
