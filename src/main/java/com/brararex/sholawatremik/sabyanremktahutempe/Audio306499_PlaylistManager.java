/*
 * Runs playlist loading, saving and expanding as queued background work. onHandleIntent picks a
 * LOAD, SAVE or EXPAND action by its prefixed name and hands the work to Playlist.PlaylistLoader
 * or Playlist.PlaylistExpander. Each step records a PlaylistStatus both in a field and in shared
 * preferences, so other components can poll it through the static helpers. Results and failures go
 * out as local broadcasts carrying filename, playlist id or status extras. The loaded or expanded
 * playlist is kept in a static field that SAVE and EXPAND read back, so those two need a prior
 * LOAD, EXPAND or setCurrentPlaylist.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

import android.app.AlarmManager;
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
 * IntentService hands each intent to onHandleIntent one at a time on a single worker thread, so
 * LOAD, SAVE and EXPAND never overlap; onStartCommand and onDestroy run on the main thread, which
 * is why the fields they share with the worker are volatile.
 */
public class Audio306499_PlaylistManager extends IntentService {

    /**
     * Every result broadcast goes through this manager, so it stays inside the app process.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Holds the status last passed to setStatus; broadcastError reads it for the STATUS extra, so
     * each error path sets the status before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so it outlives a service instance between intents; written by LOAD, EXPAND and
     * setCurrentPlaylist, read by SAVE and EXPAND.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by a CANCEL in onStartCommand; LOAD checks it after loading and EXPAND checks it
     * before expanding.
     */
    private volatile boolean cancelled;

    /**
     * Writes the playlist through a loader built around it and broadcasts PLAYLIST_SAVED with the
     * filename on success. A null playlist, a null or empty filename, or an IOException all fall
     * through to ERROR_SAVING plus an error broadcast, since only the success path returns early.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader == null)
                return;

            try {
                playlistLoader.save(this, filename);

                // SAVED is stored before the broadcast goes out, so a receiver calling readStatus
                // already sees it.
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastSave = new Intent();
                broadcastSave.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                broadcastSave.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastSave.putExtra("com.brararex.sholawatremik.sabyanremktahutempe.PlaylistManager.extra.FILENAME", filename);

                broadcaster.sendBroadcast(broadcastSave);

                return;
            }

            catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns the stored playlist, or null when the file is missing, unreadable, stale, or the
     * loader reports failure or cancellation. Missing, unreadable and stale each set their own
     * status; on failure or cancellation the status is left as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {

        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {

                // Current time, used to compute the age of the stored playlist

                long now = System.currentTimeMillis();

                // The time is taken before loading, so time spent reading the file does not add to
                // the age.
                playlistLoader.load(this, filename);

                if (playlistLoader.hasFailed() || playlistLoader.isCancelled())
                    return playlist;

                // Example: now 10000 and timestamp 4000 give an age of 6000. With a maximum of
                // 5000 the playlist is stale.
                long age = now - playlistLoader.timestamp;

                // A maximum of zero or less turns the age check off. With a one-day limit of
                // 86400000, a playlist saved 25 hours ago gives an age of 90000000 and is stale;
                // with a limit of 0 the same file loads.
                if (maxAgeInMilliseconds > 0 && (age < 0 || age > maxAgeInMilliseconds)) {
                    // A negative age (timestamp in the future) or one above
                    // the maximum age counts as stale.

                    setStatus(PlaylistStatus.STALE);

                    return null;
                }

                // The playlist is built only after the freshness check, so a stale file is never
                // turned into a playlist.
                playlist = playlistLoader.getPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                // AudioService is told here, before onHandleIntent stores the result in
                // currentPlaylist and broadcasts PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);

                return playlist;
            }

            catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so it has to be caught first to
                // report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }

            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

            return playlist;
        }

        return playlist;
    }
    /**
     * IntentService needs a name for its worker thread; the no-argument constructor lets Android
     * create the service.
     */
    public Audio306499_PlaylistManager() {
        super("Audio306499_PlaylistManager");
    }

    /**
     * Every action and broadcast name is this prefix plus a suffix such as action.LOAD or
     * broadcast.ERROR; extra keys use a different fixed prefix.
     */
    public static String getActionPrefix() {
        return "com.brararex.sholawatremik.sabyanremktahutempe.Audio306499.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Builds an explicit LOAD intent for this service; its max age of 0 disables the staleness
     * check, so the stored playlist is used however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio306499_PlaylistManager.class);
        intent.putExtra("com.brararex.sholawatremik.sabyanremktahutempe.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.brararex.sholawatremik.sabyanremktahutempe.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Reads the status stored by setStatus from the same preferences file, so any component can
     * check it across service instances; it stays UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.brararex.sholawatremik.sabyanremktahutempe.Audio306499.PlaylistManager", MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * These helpers each read the stored status once; EXPANDING counts as busy for the loading
     * check and for the saving check alike.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return  status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return  status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // IntentService calls onCreate before handling any intent, so the broadcaster exists
        // whenever onHandleIntent sends a result.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a running load is stopped, by setting the
        // loader's state directly.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && playlistLoader.isRunning())
                playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }

        // Cancelling a pending or running expander lets the EXPAND branch see isCancelled and
        // report CANCELLED_EXPANDING.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // CANCEL is acted on here, on the main thread, because through the queue
            // onHandleIntent would only see it after the current LOAD, SAVE or EXPAND had
            // finished.
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;

                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;

                if (playlistExpander != null)
                    playlistExpander.cancel();

                // The CANCEL intent still reaches super.onStartCommand below, and the empty CANCEL
                // branch of onHandleIntent ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sends broadcast.ERROR with the current status name, so receivers can tell which operation
     * failed and how; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();

        broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.brararex.sholawatremik.sabyanremktahutempe.PlaylistManager.extra.STATUS", status.name());

        if (filename != null)
            broadcast.putExtra("com.brararex.sholawatremik.sabyanremktahutempe.PlaylistManager.extra.FILENAME", filename);

        if (playlistId != null)
            broadcast.putExtra("com.brararex.sholawatremik.sabyanremktahutempe.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Keeps the field and the stored copy in step; commit writes synchronously, so the new value
     * is saved before this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences("com.brararex.sholawatremik.sabyanremktahutempe.Audio306499.PlaylistManager", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if ((getActionPrefix() + "action.LOAD").equals(action)) {

                // LOADING is stored first, so isLoadingOrExpanding reports true for the whole
                // load, including the filename check.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.brararex.sholawatremik.sabyanremktahutempe.PlaylistManager.extra.FILENAME");
                // A missing max-age extra gets a one-day limit here, while createLoadIntent sends
                // 0 to turn the limit off.
                final long maxAgeInMilliseconds = intent.getLongExtra("com.brararex.sholawatremik.sabyanremktahutempe.PlaylistManager.extra.MAX_AGE_MILLISECS", AlarmManager.INTERVAL_DAY);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);

                // Cancellation is checked even when a playlist came back, so a cancel that arrived
                // during the load discards the result and reports CANCELLED_LOADING.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
                // ERROR_LOADING, or still LOADING if the loader reported failure.
                if (playlist == null) {
                    Intent broadcastLoad = new Intent();
                    broadcastLoad.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastLoad.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastLoad.putExtra("com.brararex.sholawatremik.sabyanremktahutempe.PlaylistManager.extra.STATUS", status.name());
                    broadcastLoad.putExtra("com.brararex.sholawatremik.sabyanremktahutempe.PlaylistManager.extra.FILENAME", filename);

                    broadcaster.sendBroadcast(broadcastLoad);

                    return;
                }

                if (playlist != null) {
                    Intent broadcastLoad = new Intent();
                    broadcastLoad.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    broadcastLoad.addCategory(Intent.CATEGORY_DEFAULT);

                    // The loaded playlist becomes the shared current playlist that later SAVE and
                    // EXPAND intents use.
                    currentPlaylist = playlist;

                    broadcastLoad.putExtra("com.brararex.sholawatremik.sabyanremktahutempe.PlaylistManager.extra.FILENAME", filename);
                    broadcastLoad.putExtra("com.brararex.sholawatremik.sabyanremktahutempe.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                    broadcaster.sendBroadcast(broadcastLoad);
                }
            }

            else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // The SAVE intent only names the file; the content saved is the current playlist,
                // and savePlaylist sets SAVING again itself.
                setStatus(PlaylistStatus.SAVING);

                final String filename  = intent.getStringExtra("com.brararex.sholawatremik.sabyanremktahutempe.PlaylistManager.extra.FILENAME");

                savePlaylist(currentPlaylist, filename);
            }

            else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                String playlistId = null;

                // With no current playlist there is nothing to expand, so the intent fails at once
                // with ERROR_EXPANDING.
                final Playlist playlist = getCurrentPlaylist();

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int typesResId = 0;

                String filename = null;

                Playlist newPlaylist = null;

                boolean saveAfterExpanding = false;

                Resources resources = null;

                playlistId = playlist.id;

                // Each id names a string-array resource; a missing extra gives 0.
                filesResId = intent.getIntExtra("com.brararex.sholawatremik.sabyanremktahutempe.PlaylistManager.extra.FILES_RES_ID", 0);
                titlesResId = intent.getIntExtra("com.brararex.sholawatremik.sabyanremktahutempe.PlaylistManager.extra.TITLES_RES_ID", 0);
                descriptionsResId = intent.getIntExtra("com.brararex.sholawatremik.sabyanremktahutempe.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                typesResId = intent.getIntExtra("com.brararex.sholawatremik.sabyanremktahutempe.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                filename = intent.getStringExtra("com.brararex.sholawatremik.sabyanremktahutempe.PlaylistManager.extra.FILENAME");

                // Saving afterwards needs the flag extra and a filename other than the empty
                // string; a null filename passes this check, and savePlaylist then reports
                // ERROR_SAVING.
                saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.brararex.sholawatremik.sabyanremktahutempe.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                // A cancel that arrived before expansion starts skips the work and reports the
                // current playlist's id.
                if (cancelled) {
                    newPlaylist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }

                else if (playlist != null && (resources = getResources()) != null) {

                    // Kept in the field so CANCEL and onDestroy can reach the expander while
                    // expand runs; it is built from the current playlist's id and title.
                    playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                    if (playlistExpander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] types = resources.getStringArray(typesResId);

                        // The metadata comes from the playlist; expand below adds the
                        // resource arrays.
                        playlistExpander.imageUrl = playlist.imageUrl;
                        playlistExpander.description = playlist.description;
                        playlistExpander.author = playlist.author;
                        playlistExpander.category = playlist.category;

                        newPlaylist = playlistExpander.expand(files, titles, descriptions, types).getPlaylist();
                    }
                }

                // Tested before the null check, so a cancelled expand reports CANCELLED_EXPANDING
                // even if it produced a playlist.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (newPlaylist != null) {

                    // EXPANDED is stored before AudioService and receivers hear of the result, and
                    // the expanded playlist replaces the current one before the broadcast.
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(newPlaylist);

                    if (newPlaylist != null) {
                        Intent broadcastExpand = new Intent();
                        broadcastExpand.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        broadcastExpand.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = newPlaylist;

                        broadcastExpand.putExtra("com.brararex.sholawatremik.sabyanremktahutempe.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);

                        broadcaster.sendBroadcast(broadcastExpand);
                    }

                    // The save runs after the EXPANDED broadcast, so its own SAVING, SAVED or
                    // ERROR_SAVING status then replaces EXPANDED.
                    if (saveAfterExpanding)
                        savePlaylist(newPlaylist, filename);
                }

                else {
                    // A null result, including when getResources gave null, ends as
                    // ERROR_EXPANDING with the original playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }

            else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }
}
