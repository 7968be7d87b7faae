/*
 * Runs playlist load, expand and save requests on an IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Every step records a PlaylistStatus
 * both in a volatile field and in private SharedPreferences, so the static status helpers can
 * answer other components from the persisted value. The loaded or expanded playlist is kept in a
 * static field that callers share through setCurrentPlaylist and getCurrentPlaylist. Expand and
 * save read their source from that field, so a load or a set must come first. Cancellation arrives
 * through onStartCommand on the main thread, and the worker sees it through volatile fields.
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

public class Audio306496_PlaylistManager extends IntentService {

    private LocalBroadcastManager broadcastManager;
    /**
     * Written by the worker thread and read by onDestroy on the main thread, hence volatile;
     * broadcastError and the not-loaded broadcast send its name, so it must be set before they
     * run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced at each load, save or expand; onStartCommand and onDestroy mark these cancelled
     * from the main thread while the worker may still be using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request in onStartCommand and not cleared anywhere in this class; the
     * load and expand branches check it.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives each service instance in the process and is shared with callers; it
     * is the input to expand and save.
     */
    private static Playlist currentPlaylist;


    /**
     * Also the name of the SharedPreferences file that holds the persisted status.
     */
    private static final String MANAGER_KEY = "com.brararex.sholawatremik.sabyanremktahutempe.Audio306496.PlaylistManager";
    private static final String ACTION_PREFIX = MANAGER_KEY + ".";
    private static final String PREF_KEY_STATUS = "STATUS";


    private static final String EXTRA_KEY_PREFIX = "com.brararex.sholawatremik.sabyanremktahutempe.PlaylistManager";
    private static final String EXTRA_KEY_FILENAME = EXTRA_KEY_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_KEY_FILES_RES_ID = EXTRA_KEY_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_KEY_TITLES_RES_ID = EXTRA_KEY_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_KEY_DESCRIPTIONS_RES_ID = EXTRA_KEY_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_KEY_TRACK_TYPES_RES_ID = EXTRA_KEY_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_KEY_MAX_AGE_MILLISECS = EXTRA_KEY_PREFIX + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_KEY_SAVE_AFTER_EXPANDING = EXTRA_KEY_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_KEY_STATUS = EXTRA_KEY_PREFIX + ".extra.STATUS";
    private static final String EXTRA_KEY_PLAYLIST_ID = EXTRA_KEY_PREFIX + ".extra.PLAYLIST_ID";


    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";


    private static final String BROADCAST_PREFIX = MANAGER_KEY + ".broadcast.";
    /**
     * Every broadcast here adds Intent.CATEGORY_DEFAULT, and a filter must contain each category
     * of an intent to match, so receivers must register filters that include it.
     */
    protected static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    protected static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    protected static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    protected static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    protected static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    public Audio306496_PlaylistManager() {
        super("Audio306496_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns UNKNOWN when the preference has never been written; in this class the value is
     * written only by setStatus, as a PlaylistStatus name that valueOf turns back into the
     * constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs =
                contextWrapper.getSharedPreferences(MANAGER_KEY, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains(PREF_KEY_STATUS)) {
                status = PlaylistStatus.valueOf(
                        sharedPrefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * These checks read the persisted status rather than the instance field, so they work without
     * a reference to the running service.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a load started from this
     * intent accepts a saved file of any age.
     */
    static Intent buildLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio306496_PlaylistManager.class);
        intent.putExtra(EXTRA_KEY_FILENAME, filename);
        intent.putExtra(EXTRA_KEY_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the loaded playlist or null; on cancellation or a loader failure it returns null
     * without touching the status, which leaves the LOADING that onHandleIntent set.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long loadStarted = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    return null;
                }
                long lastModified = loader.timestamp;
                // Example: with the one-day default of 86,400,000 ms and a file saved two days
                // before the load began, age is 172,800,000, which is above the limit, so the
                // result is STALE.
                long age = loadStarted - lastModified;
                // a positive max age rejects saved playlists that are older or dated in the future
                if ((maxAgeMillisecs > 0) && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent sets currentPlaylist and broadcasts.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist with a fresh loader. Success gives SAVED and a saved broadcast carrying
     * the filename, while a null playlist, a null or empty filename or an IOException gives
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null &&  !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_KEY_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so once this returns the static status queries already see the
     * new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPrefs = getSharedPreferences(MANAGER_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = null;
        if (sharedPrefs != null) {
            prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_KEY_STATUS, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Sends the current status name as the reason, so callers set the status first; the filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audio306496_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio306496_PlaylistManager.EXTRA_KEY_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Audio306496_PlaylistManager.EXTRA_KEY_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Audio306496_PlaylistManager.EXTRA_KEY_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onHandleIntent sends through this manager, and onCreate runs before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not marked cancelled while a save is in progress, but an active expander
        // is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread. Each load or expand outcome ends with a status and a broadcast,
     * SAVE leaves both to savePlaylist, and CANCEL does nothing here.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        String filename;
        Playlist playlist = null;

        String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
            // An intent without this extra uses a one-day limit; buildLoadIntent passes 0 to turn
            // the limit off.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_KEY_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS);
            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            playlist = loadPlaylist(filename, maxAgeMillisecs);

            // Checked after loading so that a cancel from onStartCommand, whether through the flag
            // or the loader state, wins over any result and is reported as CANCELLED_LOADING.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Audio306496_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast so receivers can fetch it at once with
                    // getCurrentPlaylist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_KEY_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_KEY_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                // Covers STALE, NOT_FOUND, ERROR_LOADING and a loader failure, which leaves
                // LOADING; receivers tell these apart by the status extra.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(Audio306496_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_KEY_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_KEY_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion builds on the playlist kept by a prior load or setCurrentPlaylist; without
            // one it ends in ERROR_EXPANDING with no id.
            Playlist sourcePlaylist = currentPlaylist;
            Resources resources;
            String playlistId = null;
            if(sourcePlaylist != null) {
                playlistId = sourcePlaylist.id;

                // Each id defaults to 0 when absent, and getStringArray would then throw
                // Resources.NotFoundException, so the intent must carry all four array ids.
                int filesResId = intent.getIntExtra(EXTRA_KEY_FILES_RES_ID,0);
                int titlesResId = intent.getIntExtra(EXTRA_KEY_TITLES_RES_ID,0);
                int descriptionsResId = intent.getIntExtra(EXTRA_KEY_DESCRIPTIONS_RES_ID,0);
                int trackTypeResId = intent.getIntExtra(EXTRA_KEY_TRACK_TYPES_RES_ID,0);
                filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
                // A null filename passes this empty check, and savePlaylist then rejects it with
                // ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_KEY_SAVE_AFTER_EXPANDING,false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else if (sourcePlaylist == null || (resources = getResources()) == null) {
                    playlist = null;
                } else {
                    expander = new Playlist.PlaylistExpander(
                            sourcePlaylist.id,sourcePlaylist.title);
                    if (expander == null) {
                        playlist = null;
                    } else {
                        // The four arrays are passed to expand in this order, and the source
                        // playlist's metadata is copied onto the expander first so the result
                        // keeps it.
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypeResId);
                        expander.description =
                                sourcePlaylist.description;
                        expander.category =
                                sourcePlaylist.category;
                        expander.author =
                                sourcePlaylist.author;
                        expander.imageUrl =
                                sourcePlaylist.imageUrl;
                        playlist = expander.expand(files,titles,descriptions,trackTypes).getPlaylist();
                    }
                }
                // A cancel received during expansion takes precedence over its result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified before currentPlaylist is replaced and the
                    // broadcast goes out.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio306496_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_KEY_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Saving runs after the expanded broadcast and replaces the EXPANDED status
                    // with SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                        savePlaylist(playlist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }

        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current; with none, savePlaylist reports ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_KEY_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service, which leads to onDestroy.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent,flags,startId);
    }
}
