/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Progress is kept as a PlaylistStatus, both in a
 * field and in SharedPreferences, so other components can query it through the static helpers. A
 * load stores its result in the static currentPlaylist. Expand builds a new playlist from that
 * playlist's metadata plus four string-array resources, and save writes it out, so either needs a
 * playlist to be loaded or set first. A cancel request is intercepted in onStartCommand on the
 * main thread, where it flags the running loader or expander.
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

public class Audio327202_PlaylistManager extends IntentService {
    //region final static
    private final static String PageName = "Audio327202";
    /**
     * Action and broadcast names both include PageName, while the extra keys built from
     * ExtraPrefix do not.
     */
    private final static String ActionPrefix = "com.brararex.sholawatremik.sabyanremktahutempe." + PageName + ".PlaylistManager.";
    private final static String ActionPrefixBroadcast = "com.brararex.sholawatremik.sabyanremktahutempe." + PageName + ".PlaylistManager.broadcast.";
    private final static String ExtraPrefix = "com.brararex.sholawatremik.sabyanremktahutempe.PlaylistManager.extra.";
    /**
     * Preferences file that holds only the persisted status under PREF_STATUS; readStatus and
     * setStatus must use the same name.
     */
    private final static String PREFS_NAME = "com.brararex.sholawatremik.sabyanremktahutempe." + PageName + ".PlaylistManager";
    private final static String PREF_STATUS = "STATUS";
    private final static String STATUS = ExtraPrefix + "STATUS";
    private final static String ACTION_LOAD = ActionPrefix + "action.LOAD";
    private final static String ACTION_EXPAND = ActionPrefix + "action.EXPAND";
    private final static String ACTION_SAVE = ActionPrefix + "action.SAVE";
    private final static String ACTION_CANCEL = ActionPrefix + "action.CANCEL";
    private final static String PLAYLIST_LOADED = ActionPrefixBroadcast + "PLAYLIST_LOADED";
    private final static String PLAYLIST_EXPANDED = ActionPrefixBroadcast + "PLAYLIST_EXPANDED";
    private final static String PLAYLIST_SAVED = ActionPrefixBroadcast + "PLAYLIST_SAVED";
    private final static String PLAYLIST_NOT_LOADED = ActionPrefixBroadcast + "PLAYLIST_NOT_LOADED";
    private final static String ERROR = ActionPrefixBroadcast + "ERROR";
    private final static String FILENAME = ExtraPrefix + "FILENAME";
    private final static String MAX_AGE_MILLISECS = ExtraPrefix + "MAX_AGE_MILLISECS";
    private final static String PLAYLIST_ID = ExtraPrefix + "PLAYLIST_ID";
    private final static String SAVE_AFTER_EXPANDING = ExtraPrefix + "SAVE_AFTER_EXPANDING";
    private final static String FILES_RES_ID = ExtraPrefix + "FILES_RES_ID";
    private final static String TITLES_RES_ID = ExtraPrefix + "TITLES_RES_ID";
    private final static String DESCRIPTIONS_RES_ID = ExtraPrefix + "DESCRIPTIONS_RES_ID";
    private final static String TRACK_TYPES_RES_ID = ExtraPrefix + "TRACK_TYPES_RES_ID";

    /**
     * Exposes the action prefix so callers can build or match this service's action strings.
     */
    public static String getActionPrefix() {
        return ActionPrefix;
    }
    //endregion

    //region final
    static private Playlist currentPlaylist;
    /**
     * loader and expander are volatile because onStartCommand and onDestroy touch them on the main
     * thread while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once set by a cancel intent it stays true for this instance; a new instance starts at false.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * In-memory copy of the persisted status; broadcastError and the PLAYLIST_NOT_LOADED broadcast
     * read it for their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    //endregion

    //region Intents
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio327202_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so any stored playlist is
        // accepted as FRESH.
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    //endregion

    //region Methods
    public Audio327202_PlaylistManager() {
        // Names the worker thread that IntentService creates.
        super(PageName + "_PlaylistManager");
    }

    /**
     * Returns null when the playlist is stale, not found or unreadable, each with its own status,
     * and also when the loader reports cancelled or failed; in those two cases the status is left
     * as LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                // Blocks the worker thread; a cancel intent can flip the loader's state from the
                // main thread while this runs.
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // The age is measured from the moment the load started. A timestamp in the
                    // future (negative age) also counts as stale. Example: with a max age of
                    // 86400000 and a timestamp 90000000 ms earlier, the status is STALE.
                    long age = now - loader.timestamp;
                    // A max age of zero or less skips the staleness test entirely.
                    if (maxPlaylistAgeMillis > 0) {
                        if (age < 0 || age > maxPlaylistAgeMillis) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }
                    playlist = loader.getPlaylist(this);
                    // FRESH is persisted before AudioService is notified, so status queries made
                    // during that callback already see it.
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch(FileNotFoundException fileNotFoundException) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException iOException) {
                iOException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename is reported as ERROR_SAVING, with the filename extra left out
        // when it is null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        boolean success = false;
        // The playlist is wrapped in a loader to reuse its save; storing it in the field makes it
        // visible to onDestroy, which leaves it running while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(FILENAME, filename);
                broadcaster.sendBroadcast(intent);
                // Only reached when save returns normally; an IOException leaves success false and
                // leads to ERROR_SAVING below.
                success = true;
            } catch (IOException iOException) {
                iOException.printStackTrace();
            }
        } else {
            return;
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The STATUS extra is taken from the field, so callers must call setStatus before this to
     * report the right cause.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }
    //endregion

    //region Static Methods
    @SuppressWarnings("unused")
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(PREF_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored string is not a constant name.
            playlistStatus = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    @SuppressWarnings("unused")
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets a caller supply the source for expand or save without going through a load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @SuppressWarnings("unused")
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    @SuppressWarnings("unused")
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }
    //endregion

    //region Overrides
    @Override
    public void onCreate() {
        // The broadcaster has to exist before any intent is handled, because every handled path
        // sends at least one broadcast.
        super.onCreate();
        // initialize class variables
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel playlist loading/expansion, if it's in progress
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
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
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(FILENAME);
                // defaults to one day
                long maxPlaylistAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMillis);

                // Cancellation wins over the load result: even a loaded playlist is dropped and
                // reported as CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast goes out, so receivers can
                        // read it straight away through getCurrentPlaylist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(FILENAME, filename);
                        broadcast.putExtra(PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Here the status is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when
                    // the loader failed without throwing.
                    broadcast.putExtra(STATUS, status.name());
                    broadcast.putExtra(FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so the whole expansion uses one source, even if
                // setCurrentPlaylist is called meanwhile.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;
                    // Missing resource ids default to 0, and getStringArray(0) throws
                    // Resources.NotFoundException, since 0 is never a valid resource id.
                    int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(FILENAME);
                    // Saving needs the flag to be true and the filename not to be empty. A null
                    // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes the id and title from the source and the
                            // remaining metadata on the next lines; the tracks come from the four
                            // parallel arrays.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = sourcePlaylist.description;
                                expander.imageUrl = sourcePlaylist.imageUrl;
                                expander.author = sourcePlaylist.author;
                                expander.category = sourcePlaylist.category;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                            }
                        }
                    }
                    // A cancelled expansion is reported as cancelled even if a playlist was
                    // produced.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces currentPlaylist before saving, so a
                            // save writes the expanded version.
                            currentPlaylist = playlist;
                            broadcast.putExtra(PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            // The save result is reported separately, as PLAYLIST_SAVED or ERROR,
                            // after PLAYLIST_EXPANDED has already gone out.
                            savePlaylist(playlist, filename);
                        }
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
                // If nothing has been loaded or set, currentPlaylist is null and this ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // do nothing (cancelled is handled in onStartCommand)
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is busy; the cancel intent itself is later handled as a no-op.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // IntentService quits its worker looper in onDestroy, so queued requests that have not
            // started are dropped.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The field is written first so a following broadcastError reports this status. commit writes
     * synchronously on the calling thread, so readStatus in other components sees the value once
     * this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }
    //endregion
}
