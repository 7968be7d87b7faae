/*
 * Runs playlist load, expand and save requests on an IntentService worker thread and reports each
 * outcome through local broadcasts. Clients send action intents; cancel intents are acted on in
 * onStartCommand as soon as they arrive, while onHandleIntent handles the other actions one at a
 * time. Each step records a PlaylistStatus both in a field and in private SharedPreferences, so
 * the static helpers such as isLoadingOrExpanding can query progress from any context. The loaded
 * or expanded playlist is kept in a static field, and both expand and save read it, so a
 * successful load or a setCurrentPlaylist call must come first.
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

public class Audio306497_PlaylistManager extends IntentService {
    final static String ACTION_PREFIX                   = "com.brararex.sholawatremik.sabyanremktahutempe.Audio306497.PlaylistManager";
    final static String BROADCAST_PREFIX                = "com.brararex.sholawatremik.sabyanremktahutempe.Audio306497.PlaylistManager.broadcast";

    final static String EXTRA_PREFIX                    = "com.brararex.sholawatremik.sabyanremktahutempe.PlaylistManager";

    final private static String ACTION_LOAD             = ACTION_PREFIX + ".action.LOAD";
    final private static String ACTION_SAVE             = ACTION_PREFIX + ".action.SAVE";
    final private static String ACTION_EXPAND           = ACTION_PREFIX + ".action.EXPAND";
    final private static String ACTION_CANCEL           = ACTION_PREFIX + ".action.CANCEL";

    final private static String EXTRA_FILENAME          = EXTRA_PREFIX + ".extra.FILENAME";
    final private static String EXTRA_FILESLISTID       = EXTRA_PREFIX + ".extra.FILES_RES_ID";

    final private static String EXTRA_TITLESLISTID      = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    final private static String EXTRA_DESCRIPTIONSLISTID  = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    final private static String EXTRA_TRACKTYPESLISTID  = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";

    final private static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    /**
     * Maximum age for ACTION_LOAD. A value of 0 or less turns off the staleness check in
     * loadPlaylist, and if the extra is missing the limit is one day.
     */
    public final static String EXTRA_MAX_AGE_MILLISECS   = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";

    public final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    public final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
    public final static String BROADCAST_ERROR          = BROADCAST_PREFIX + ".ERROR";
    public final static String EXTRA_STATUS              = EXTRA_PREFIX + ".extra.STATUS";
    public final static String EXTRA_PLAYLIST_ID         = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
     * creates and uses these objects on the worker thread, and either thread may cancel them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status set. Broadcast extras read this field, not the
     * preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives a service instance. It is set by setCurrentPlaylist and by the loaded
     * and expanded intent builders, and the expand and save actions read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Set when a cancel intent arrives and never cleared in this class. The load and expand paths
     * check it after their slow steps.
     */
    private volatile boolean cancelRequested;

    public Audio306497_PlaylistManager() {
        super("Audio306497_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String fileName) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context,
                Audio306497_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, fileName);
        // Zero disables the age check in loadPlaylist, so a load started this way accepts a saved
        // playlist of any age.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    public static String getActionPrefix() {
        // The trailing dot matches the start of every action string built here, for example
        // ACTION_PREFIX + ".action.LOAD".
        return ACTION_PREFIX + ".";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, so it reflects the last step recorded by whichever service
        // instance ran most recently.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus == PlaylistStatus.LOADING ||
                currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus == PlaylistStatus.SAVING ||
                currentStatus == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is running the loader is left alone, so destroying the service does not
        // mark an in-progress save as cancelled.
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
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;

                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra the default is one day. createLoadIntent always passes 0, which
                // accepts a playlist of any age.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (fileName != null && (!"".equals(fileName))) {
                    playlist = loadPlaylist(fileName, maxAgeMillis);
                    // The cancel checks run after loading finishes, so a cancel that arrives
                    // mid-load wins over any result. The outcome is then CANCELLED_LOADING, even
                    // if a playlist was read.
                    if (!cancelRequested && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            final Intent broadcastIntent = getPlaylistLoadedIntent(fileName, playlist);
                            if (broadcastIntent != null) {
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        }
                        else {
                            // The broadcast carries the status loadPlaylist left behind: STALE,
                            // NOT_FOUND or ERROR_LOADING. If the loader was cancelled or failed
                            // without throwing, the status is still LOADING.
                            final Intent broadcastIntent = getPlaylistNotLoadedIntent(fileName);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // A snapshot of the static field is taken, so the later error broadcasts report
                // the original id even after a successful expand replaces currentPlaylist.
                Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String originalPlaylistId = originalPlaylist.id;

                // A missing resource id defaults to 0.
                int filesListId = intent.getIntExtra(EXTRA_FILESLISTID, 0);
                int titlesListId = intent.getIntExtra(EXTRA_TITLESLISTID, 0);
                int descriptionsListId = intent.getIntExtra(EXTRA_DESCRIPTIONSLISTID, 0);
                int trackTypesListId = intent.getIntExtra(EXTRA_TRACKTYPESLISTID, 0);

                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // An empty file name disables saving. A null name passes this test, and
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding
                        = (!"".equals(fileName))
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // This checks for cancellation before any resources are read or an expander is
                // created.
                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    return;
                }
                else if (originalPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);

                        if (expander != null) {
                            String[] files = resources.getStringArray(filesListId);
                            String[] titles = resources.getStringArray(titlesListId);
                            String[] descriptions = resources.getStringArray(descriptionsListId);
                            String[] trackTypes = resources.getStringArray(trackTypesListId);
                            // Carries over description, image, author and category so the
                            // expanded playlist keeps the original playlist's metadata.
                            expander.description = originalPlaylist.description;
                            expander.imageUrl = originalPlaylist.imageUrl;
                            expander.author = originalPlaylist.author;
                            expander.category = originalPlaylist.category;
                            playlist = expander.expand(files, titles,
                                    descriptions, trackTypes).getPlaylist();
                        }
                    }
                }

                // A cancelled expander takes priority over a non-null result, so a playlist
                // produced after a cancel is dropped.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }
                else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the new playlist before the broadcast goes out,
                    // and before any save.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent broadcastIntent = getPlaylistExpandedIntent(fileName, playlist);
                        if (broadcastIntent != null) {
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                    // The playlist saved here is the expanded one, which getPlaylistExpandedIntent
                    // has just stored as currentPlaylist.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, fileName);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // This saves whatever playlist was last loaded, expanded or set. If it is null,
                // savePlaylist reports ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, fileName);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread as soon as the intent is delivered. Handling
            // the cancel here lets it reach a load or expand that is blocking the worker, instead
            // of waiting in the queue behind it.
            if ( ACTION_CANCEL.equals(action) ) {
                cancelRequested = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service, which also triggers onDestroy's cancellation of any running
                // loader or expander.
                stopSelf();
            }
        }
        // super still queues the intent, so a cancel also reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences("com.brararex.sholawatremik.sabyanremktahutempe.Audio306497.PlaylistManager",
                Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            // This is reached only when the key exists. The stored string is the enum name written
            // by setStatus.
            status = PlaylistStatus.valueOf( preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()) );
        }
        return status;
    }
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;

        // Each call replaces the field, so a cancel from onStartCommand or onDestroy reaches this
        // particular load.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before load, so age is measured from when loading started.
                long now = System.currentTimeMillis();

                loader.load(this, fileName);
                // Returns without setting a status, so the caller's cancel check or the not-loaded
                // broadcast decides what is reported.
                if (loader.isCancelled() || loader.hasFailed()) {
                    return null;
                }

                long playlistAgeMillis = now - loader.timestamp;
                // For example, with a one-day maxAgeMillis of 86400000 and a timestamp 90000000 ms
                // before now, the age exceeds the limit and the result is STALE. A timestamp in
                // the future gives a negative age and is also treated as stale.
                if (maxAgeMillis > 0 && (playlistAgeMillis < 0 ||
                        playlistAgeMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    playlist = null;
                }
                else {
                    // FRESH is set only after load returns; a read failure ends in the IOException
                    // handler instead.
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told only about fresh playlists. Stale or missing ones never
                    // reach it.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than ERROR_LOADING, so receivers
                // of the not-loaded broadcast can tell the two cases apart.
                setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is replaced by one that wraps the playlist to write. Together with
            // the SAVING status, this keeps onDestroy from marking it cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            Intent broadcastIntent = null;

            try {
                loader.save(this, fileName);
                // SAVED is recorded before the broadcast, so a receiver calling readStatus sees
                // the final state.
                setStatus(PlaylistStatus.SAVED);
                broadcastIntent = getPlaylistSavedIntent(fileName);
                if (broadcastIntent != null) {
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }

        }
    }

    // region Preferences and Broadcast intents
    private void setStatus(PlaylistStatus status) {
        // The field feeds the broadcast extras, and the preference lets the static readStatus
        // helpers see the same value from other components.
        this.status = status;
        SharedPreferences preferences = getSharedPreferences("com.brararex.sholawatremik.sabyanremktahutempe.Audio306497.PlaylistManager",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously on the calling thread, so the new status is stored
                // before any broadcast that follows.
                editor.commit();
            }
        }
    }

    private void broadcastError(String fileName, String originalPlaylistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers whether the failure was a cancel, a bad file name or an
        // I/O error. The file name and playlist id extras are added only when they are non-null.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(Audio306497_PlaylistManager.EXTRA_FILENAME, fileName);
        }
        if (originalPlaylistId != null) {
            broadcastIntent.putExtra(Audio306497_PlaylistManager.EXTRA_PLAYLIST_ID, originalPlaylistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private Intent getPlaylistLoadedIntent(String fileName, Playlist playlist) {
        Intent broadcastIntent = null;
        if (playlist != null) {
            broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // This builder also publishes the loaded playlist as currentPlaylist, which later
            // expand and save requests rely on.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        }
        return broadcastIntent;
    }

    private Intent getPlaylistNotLoadedIntent(String fileName) {
        Intent broadcastIntent;
        broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        return broadcastIntent;
    }

    private Intent getPlaylistExpandedIntent(String fileName, Playlist playlist) {
        Intent broadcastIntent = null;
        if (playlist != null) {
            broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // This replaces the original playlist with the expanded one. The fileName argument is
            // not put into this intent.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        }
        return broadcastIntent;
    }

    private Intent getPlaylistSavedIntent(String fileName) {
        Intent broadcastIntent;
        broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        return broadcastIntent;
    }
    // endregion
}
