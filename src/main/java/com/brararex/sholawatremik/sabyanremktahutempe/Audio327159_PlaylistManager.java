/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent picks a branch by action. Load
 * reads a file through the loader and checks its age. Expand builds a new playlist from four
 * string-array resources, using the static current playlist as its source. Save writes the current
 * playlist to a file. Each step records its progress through setStatus, which also commits it to
 * shared preferences so the static isLoading, isSaving and isExpanding checks can read it without
 * a service instance. A cancel intent is caught in onStartCommand, on the main thread, where it
 * flags cancellation, stops the active loader and expander, and stops the service.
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

public class Audio327159_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name starts with this prefix, and getActionPrefix exposes it to
     * other classes.
     */
    private static final String ACTION_PREFIX = "com.brararex.sholawatremik.sabyanremktahutempe.Audio327159.PlaylistManager.";

    private static final String ACTION_EXPAND = Audio327159_PlaylistManager.ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD = Audio327159_PlaylistManager.ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = Audio327159_PlaylistManager.ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = Audio327159_PlaylistManager.ACTION_PREFIX + "action.CANCEL";

    /**
     * Name of the private shared-preferences file; setStatus and readStatus share it and store the
     * status name under the key STATUS.
     */
    private static final String PLAYLIST_MANAGER_DATA = "com.brararex.sholawatremik.sabyanremktahutempe.Audio327159.PlaylistManager";
    private static final String PLAYLIST_MANAGER_STATUS = "STATUS";

    // PlaylistManager can broadcast the following intents
    private static final String BROADCAST_ACTION_PREFIX = Audio327159_PlaylistManager.ACTION_PREFIX + "broadcast.";
    /**
     * All broadcasts go through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers
     * registered in this process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = Audio327159_PlaylistManager.BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = Audio327159_PlaylistManager.BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = Audio327159_PlaylistManager.BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = Audio327159_PlaylistManager.BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = Audio327159_PlaylistManager.BROADCAST_ACTION_PREFIX + "ERROR";

    // ACTION_EXPAND extras
    private static final String EXTRA_FILES_RES_ID = "com.brararex.sholawatremik.sabyanremktahutempe.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.brararex.sholawatremik.sabyanremktahutempe.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brararex.sholawatremik.sabyanremktahutempe.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brararex.sholawatremik.sabyanremktahutempe.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Extra used to provide a status (see enum PlaylistStatus)
    private static final String EXTRA_STATUS = "com.brararex.sholawatremik.sabyanremktahutempe.PlaylistManager.extra.STATUS";

    // Extra used to provide a file name when loading, expanding, or saving a playlist
    private static final String EXTRA_FILENAME = "com.brararex.sholawatremik.sabyanremktahutempe.PlaylistManager.extra.FILENAME";

    // Extra used to provide max age when loading a playlist. A value of zero or less means no maximum age.
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.brararex.sholawatremik.sabyanremktahutempe.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Extra used to provide a flag when expanding a playlist if the expanded playlist should be saved
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brararex.sholawatremik.sabyanremktahutempe.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Extra used to provide the playlist id
    private static final String EXTRA_PLAYLIST_ID = "com.brararex.sholawatremik.sabyanremktahutempe.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * loader, expander and cancelled are volatile because onStartCommand and onDestroy touch them
     * on the main thread while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set to true only by a cancel intent and not reset within this instance; the load and expand
     * branches both check it.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Mirrors the last value passed to setStatus; broadcastError reports it and onDestroy compares
     * it against SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist stays available to the static getter and to later service instances
     * after this one stops; load and expand replace it on success and save reads it.
     */
    private static Playlist currentPlaylist;

    /**
     * The name passed to IntentService labels its worker thread.
     */
    public Audio327159_PlaylistManager() {
        super("Audio327159_PlaylistManager");
    }

    /**
     * A max age of 0L turns off the age check in loadPlaylist; without this extra, onHandleIntent
     * would default to one day.
     */
    static Intent createLoadIntent(Context context, String audioFileFullName) {
        Intent intent = new Intent(Audio327159_PlaylistManager.ACTION_LOAD, null, context, Audio327159_PlaylistManager.class);
        intent.putExtra(Audio327159_PlaylistManager.EXTRA_FILENAME, audioFileFullName);
        intent.putExtra(Audio327159_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null on cancel, loader failure, stale data, a missing file
     * or an I/O error. On cancel or failure the status stays at whatever the caller set, which is
     * LOADING.
     */
    private Playlist loadPlaylist(String fullFileName, long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before load runs, so the age is measured from the start of the
                // load rather than its end.
                long now = System.currentTimeMillis();
                loader.load(this, fullFileName);

                // Bail early if cancelling
                if (loader.isCancelled() || loader.hasFailed()) {
                    return null;
                }

                // The playlist counts as stale if it is older than maxAge or its timestamp lies in
                // the future. Example: maxAge 1000 and timestamp = now - 1500 gives diff 1500 >
                // 1000, so STALE; a timestamp of now + 10 gives diff -10 < 0, also STALE.
                long diff = now - loader.timestamp;
                if (maxAgeMillisecs > 0L && (diff < 0L || diff > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // AudioService receives the playlist here, but currentPlaylist is only set by
                // onHandleIntent once it decides to broadcast success.
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // Make the loaded playlist available to the audio service
                AudioService.onPlaylistLoaded(playlist);

                return playlist;
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status that setStatus committed, so any context can query it. Returns UNKNOWN when
     * nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(Audio327159_PlaylistManager.PLAYLIST_MANAGER_DATA, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(Audio327159_PlaylistManager.PLAYLIST_MANAGER_STATUS)) {
            value = PlaylistStatus.valueOf(prefs.getString(Audio327159_PlaylistManager.PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return value;
    }

    public static String getActionPrefix() {
        return Audio327159_PlaylistManager.ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio327159_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null or empty file name, or an IOException from save, ends in ERROR_SAVING plus an error
     * broadcast. Success sends PLAYLIST_SAVED with the file name. The loader field is replaced
     * with one that wraps the playlist, and onDestroy leaves it alone while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String fullFileName) {
        boolean broadcast = false;

        if (playlist != null && fullFileName != null && ! "".equals(fullFileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fullFileName);
                setStatus(PlaylistStatus.SAVED);
                broadcast = true;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (! broadcast) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fullFileName, null);
        }
        else {
            Intent intent = new Intent();
            intent.setAction(Audio327159_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(Audio327159_PlaylistManager.EXTRA_FILENAME, fullFileName);
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * commit() writes synchronously on the worker thread, so the stored status is already
     * persisted when the next step runs or when another component calls readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(Audio327159_PlaylistManager.PLAYLIST_MANAGER_DATA, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(Audio327159_PlaylistManager.PLAYLIST_MANAGER_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is always present. The file name and playlist id are added only when
     * non-null, so receivers must handle a missing extra.
     */
    private void broadcastError(String fullFileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audio327159_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio327159_PlaylistManager.EXTRA_STATUS, status.name());
        if (fullFileName != null) {
            intent.putExtra(Audio327159_PlaylistManager.EXTRA_FILENAME, fullFileName);
        }
        if (playlistId != null) {
            intent.putExtra(Audio327159_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return Audio327159_PlaylistManager.currentPlaylist;
    }

    /**
     * EXPANDING counts as loading in isLoading and as saving in isSaving, because an expand may
     * end with a save.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = Audio327159_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = Audio327159_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster must exist before any intent is handled, since every branch of
        // onHandleIntent and savePlaylist sends through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels a running loader by setting its state directly, except during SAVING, so a save in
     * progress is not cut off. A pending or running expander is cancelled in every case.
     */
    @Override
    public void onDestroy() {
        // Leave the loader alone while a playlist is being saved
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
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            boolean broadcast;
            String fullFileName = null;
            String saveFilename;

            if (Audio327159_PlaylistManager.ACTION_LOAD.equals(action)) {
                Playlist playlist;
                setStatus(PlaylistStatus.LOADING);

                fullFileName = intent.getStringExtra(Audio327159_PlaylistManager.EXTRA_FILENAME);
                // The default of 24 * 60 * 60 * 1000 = 86,400,000 ms applies only when the intent
                // has no max-age extra; createLoadIntent always supplies 0.
                long maxAge = intent.getLongExtra(Audio327159_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
                // Without a file name there is nothing to load, so the branch reports
                // ERROR_LOADING and returns without touching the loader.
                if (fullFileName == null || "".equals(fullFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fullFileName, null);
                    return;
                }

                playlist = loadPlaylist(fullFileName, maxAge);
                broadcast = playlist != null;

                // Only broadcast loaded playlist if not cancelling and neither
                // the loader nor the expander was cancelled
                if (cancelled || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                    // Cancellation wins over success: even if a playlist was loaded,
                    // currentPlaylist is not replaced and only an error broadcast is sent.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fullFileName, null);
                }
                else if (broadcast && playlist != null) {
                    Intent i = new Intent();
                    i.setAction(Audio327159_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is replaced before the broadcast goes out, so receivers
                    // calling getCurrentPlaylist see the new one.
                    Audio327159_PlaylistManager.setCurrentPlaylist(playlist);
                    i.putExtra(Audio327159_PlaylistManager.EXTRA_FILENAME, fullFileName);
                    i.putExtra(Audio327159_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(i);
                }
                else {
                    // The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
                    // apart, or see LOADING when the loader failed without throwing.
                    Intent i = new Intent();
                    i.setAction(Audio327159_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(Audio327159_PlaylistManager.EXTRA_STATUS, status.name());
                    i.putExtra(Audio327159_PlaylistManager.EXTRA_FILENAME, fullFileName);
                    broadcaster.sendBroadcast(i);
                }
            }
            else if (Audio327159_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The source is whatever an earlier load, expand or setCurrentPlaylist left in the
                // static field; if nothing is there, the expand fails with no playlist id.
                Playlist playlist = Audio327159_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    String id = playlist.id;
                    // Default value is 0 for missing resource ids
                    int filesResId = intent.getIntExtra(Audio327159_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(Audio327159_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(Audio327159_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(Audio327159_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    saveFilename = intent.getStringExtra(Audio327159_PlaylistManager.EXTRA_FILENAME);
                    // A save follows only when the flag is true and the file name is not the empty
                    // string.
                    boolean saveAfterExpanding = ! "".equals(saveFilename) && intent.getBooleanExtra(Audio327159_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist;

                    // Checking the cancel flag before reading any resources avoids starting an
                    // expansion that has already been cancelled.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field so that a cancel intent or
                            // onDestroy can reach it while expand runs on this thread.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Source playlist metadata is set on the expander before expand
                                // runs.
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;

                                // The four arrays are passed in the order files, titles,
                                // descriptions, track types; expand's result is then asked for the
                                // finished playlist.
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                            }
                            else {
                                expandedPlaylist = null;
                            }
                        }
                        else {
                            expandedPlaylist = null;
                        }
                    }
                    else {
                        expandedPlaylist = null;
                    }

                    // Report a cancelled expansion before anything else
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                    else if (expandedPlaylist != null){
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, then the current playlist is replaced and
                        // the broadcast sent, so a later save intent writes the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent i = new Intent();
                            i.setAction(Audio327159_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio327159_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                            i.putExtra(Audio327159_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(i);
                        }

                        // The status moves from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING, and savePlaylist sends its own broadcast in addition to
                        // PLAYLIST_EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, saveFilename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
                else {
                    // There is no source playlist to expand, so the error broadcast carries
                    // neither a file name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (Audio327159_PlaylistManager.ACTION_SAVE.equals(action)) {
                // If no current playlist exists, savePlaylist turns this SAVING status into
                // ERROR_SAVING and broadcasts the error.
                setStatus(PlaylistStatus.SAVING);
                fullFileName = intent.getStringExtra(Audio327159_PlaylistManager.EXTRA_FILENAME);

                savePlaylist(Audio327159_PlaylistManager.getCurrentPlaylist(), fullFileName);
            }
            else if (Audio327159_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the loader and
     * expander even while the worker is busy with another intent. stopSelf then leads to
     * onDestroy. The cancel intent still goes to super, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (Audio327159_PlaylistManager.ACTION_CANCEL.equals(action)) {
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
}
