/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome with local broadcasts. A load reads a file through a
 * Playlist.PlaylistLoader, rejects it when its timestamp is older than the allowed age, and stores
 * the result in the static currentPlaylist. An expand builds a new playlist from that current
 * playlist plus four string-array resources, and may then save it. Every step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so the static helpers can
 * report progress from any context. A cancel intent is caught in onStartCommand on the main
 * thread, which sets flags that the worker checks after each long call.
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

public class Audio306833_PlaylistManager extends IntentService
{
  private static final String ACTION_PREFIX = "com.brararex.sholawatremik.sabyanremktahutempe.Audio306833.PlaylistManager.";

  private static final String EXTRA_PREFIX = "com.brararex.sholawatremik.sabyanremktahutempe.PlaylistManager.extra.";

  public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";

  /**
   * Maximum accepted age of a saved playlist in milliseconds; 0 or less turns the staleness check
   * off, and a load intent without this extra gets one day.
   */
  public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

  private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";

  public static final String EXTRA_FILES_RESID = EXTRA_PREFIX + "FILES_RES_ID";

  public static final String EXTRA_TITLES_RESID = EXTRA_PREFIX + "TITLES_RES_ID";

  public static final String EXTRA_DESCS_RESID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

  public static final String EXTRA_TRACK_TYPES_RESID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

  public static final String EXTRA_SAVE_OPTION = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

  public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

  private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";

  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  /**
   * Sent when a load ends without a playlist and without being cancelled; it carries the status
   * name and the filename.
   */
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

  private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

  private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

  private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

  /**
   * Every error broadcast carries EXTRA_STATUS with the status name current at send time, plus the
   * filename or playlist id when the caller knows it.
   */
  public static final String BROADCAST_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

  public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

  public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

  private LocalBroadcastManager broadcastManager;
  private static final String PREFS_NAME = "com.brararex.sholawatremik.sabyanremktahutempe.Audio306833.PlaylistManager";
  private static final String PREF_STATUS_KEY = "STATUS";
  /**
   * Static, so it outlives a single service instance; load and expand replace it, expand reads it,
   * and setCurrentPlaylist lets other code set it directly.
   */
  private static Playlist currentPlaylist;
  /**
   * The volatile fields are written by onStartCommand and onDestroy on the main thread while
   * onHandleIntent reads them on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader playlistLoader;
  /**
   * Once set, this stays true for the rest of this service instance.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander playlistExpander;

  public static String getActionPrefix()
  {
    return ACTION_PREFIX;
  }

  public Audio306833_PlaylistManager()
  {
    super("Audio306833_PlaylistManager");
  }

  /**
   * Max age 0 disables the staleness check, so the file is accepted however old its timestamp is.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio306833_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Must be set before any intent is handled, because every result path sends through it.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null) return; 
    String action = intent.getAction();
    if (ACTION_LOAD_PLAYLIST.equals(action))
    {
      // LOADING is stored first so isLoadingOrExpanding reports true while the file is being read.
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
      Playlist pl;

      // A null or empty filename fails at once with ERROR_LOADING; when it was null, the error
      // broadcast carries no filename.
      if ((filename == null) || ("".equals(filename)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      pl = loadPlaylist(filename, maxAge);

      // Checked after loadPlaylist returns, so a cancel flagged on the main thread during the load
      // discards even a fresh playlist and reports CANCELLED_LOADING.
      if ((this.cancelled) || ((this.playlistLoader != null) && (this.playlistLoader.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }

      if (pl != null)
      {
        if (pl != null)
        {
          Intent broadcast = new Intent();
          broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
          broadcast.addCategory("android.intent.category.DEFAULT");
          // Stored before the broadcast is sent, so a receiver that calls getCurrentPlaylist sees
          // the new playlist.
          currentPlaylist = pl;
          broadcast.putExtra(EXTRA_FILENAME, filename);
          broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
          this.broadcastManager.sendBroadcast(broadcast);
        }
      }
      else
      {
        // Here the status is NOT_FOUND, STALE or ERROR_LOADING, or still LOADING when the loader
        // reported failure without throwing.
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(broadcast);
        return;
      }
    }

    if (ACTION_EXPAND_PLAYLIST.equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);

      // Works on the playlist left by an earlier load, expand or setCurrentPlaylist; with none,
      // the request ends with ERROR_EXPANDING and an error broadcast carrying no ids.
      Playlist pl = currentPlaylist;
      Playlist newPl = null;

      if (pl != null)
      {
        String plID = pl.id;
        // Each id must name a string-array resource; getStringArray throws
        // Resources.NotFoundException for an id that does not exist, such as the default 0.
        int filesRes = intent.getIntExtra(EXTRA_FILES_RESID, 0);
        int titlesRes = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
        int descsRes = intent.getIntExtra(EXTRA_DESCS_RESID, 0);
        int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saving needs both the flag and a filename other than ""; a null filename passes this
        // test, and savePlaylist then reports ERROR_SAVING.
        boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_OPTION, false));

        Resources res;
        // Only a cancel delivered before this point is seen here; a later one is caught through
        // the expander after expand returns.
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, pl.id);
          return;
        }
        else if ((pl != null) && ((res = getResources()) != null))
        {
          // The expander gets the current id and title; the remaining metadata is copied onto it
          // below, before expand runs.
          this.playlistExpander = new Playlist.PlaylistExpander(pl.id, pl.title);

          if (this.playlistExpander != null)
          {
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descsRes);
            String[] trackTypes = res.getStringArray(trackTypesRes);

            this.playlistExpander.description = pl.description;
            this.playlistExpander.category = pl.category;
            this.playlistExpander.author = pl.author;
            this.playlistExpander.imageUrl = pl.imageUrl;

            // A null playlist from the expander leads to ERROR_EXPANDING below.
            newPl = this.playlistExpander.expand(files, titles, descriptions, trackTypes).getPlaylist();
          }
        }

        // Checked after expand(), so a cancel that arrives during expand wins over a finished
        // playlist.
        if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, plID);
          return;
        }
        if (newPl != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService is told about the expanded playlist before the broadcast and before any
          // save.
          AudioService.onPlaylistExpanded(newPl);

          if (newPl != null)
          {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory("android.intent.category.DEFAULT");
            // Replacing currentPlaylist means a later save request writes the expanded playlist,
            // not the one that was loaded.
            currentPlaylist = newPl;
            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPl.id);
            this.broadcastManager.sendBroadcast(broadcast);
          }

          // The save runs on the same worker thread, so the status moves from EXPANDED to SAVING
          // and then to SAVED or ERROR_SAVING.
          if (saveAfterExpanding)
            savePlaylist(newPl, filename);
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, plID);
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      }
    } else if (ACTION_SAVE_PLAYLIST.equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // Saves whatever currentPlaylist holds at this moment; if it is null, or the filename is
      // missing, the result is ERROR_SAVING.
      savePlaylist(currentPlaylist, filename);

    } else if (ACTION_CANCEL.equals(action))
    {
      // cancellation is handled in onStartCommand
    }
  }

  /**
   * Puts a loader wrapping the playlist into playlistLoader, so a cancel or onDestroy during the
   * save acts on this loader. On success a SAVED broadcast carries the filename; an IOException
   * leaves the status at ERROR_SAVING and sends an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist == null) || (filename == null) || ("".equals(filename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);
    this.playlistLoader = new Playlist.PlaylistLoader(playlist);
    if (this.playlistLoader == null) return; 
    try { 
      this.playlistLoader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_SAVED);
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra(EXTRA_FILENAME, filename);
      this.broadcastManager.sendBroadcast(intent);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null); }
  }

  /**
   * Reads this.status, so each caller sets the status before calling; a null filename or id is
   * left out of the intent rather than stored as null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_ERROR);
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra(EXTRA_STATUS, this.status.name());
    if (filename != null)
      intent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  /**
   * Returns null on every failure path, with the reason left in status. Example: maxAge 500 and a
   * file timestamp 1,000 ms before the request started give age 1000 > 500, so the status is STALE
   * and null is returned.
   */
  private Playlist loadPlaylist(String filename, long maxAge)
  {
    Playlist playlist = null;
    this.playlistLoader = new Playlist.PlaylistLoader();
    if (this.playlistLoader == null) return playlist;
    try
    {
      // Taken before load runs, so the age is measured from when the request started, not from
      // when reading finished.
      long age = System.currentTimeMillis();
      this.playlistLoader.load(this, filename);
      if ((this.playlistLoader.isCancelled()) || (this.playlistLoader.hasFailed())) {
        return playlist;
      }
      age -= this.playlistLoader.timestamp;
      // A negative age, meaning a timestamp later than the start time, also counts as stale; when
      // maxAge is 0 or less, no age is rejected.
      if ((maxAge > 0L) && ((age < 0L) || (age > maxAge))) {
        setStatus(PlaylistStatus.STALE);
        return playlist;
      }
      // FRESH is set only once the playlist is built; AudioService is notified on the worker
      // thread.
      playlist = this.playlistLoader.getPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      AudioService.onPlaylistLoaded(playlist);
    }
    catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) { 
        e.printStackTrace();
    setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }

  /**
   * The field is updated first for this instance; commit writes synchronously, so a getStatus call
   * from other code right afterwards sees the new value.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs == null) return; 
    SharedPreferences.Editor editor = prefs.edit();
    if (editor == null) return; 
    editor.putString(PREF_STATUS_KEY, newStatus.name());
    editor.commit();
  }

  /**
   * Reads only the persisted value, so it works from any Context, even with no service running;
   * UNKNOWN when nothing has been stored yet.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains(PREF_STATUS_KEY)))
      result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    return result;
  }

  /**
   * Example: a stored LOADING makes this true, while isSavingOrExpanding gives false for the same
   * value.
   */
  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus st = getStatus(wrapper);
    return (st == PlaylistStatus.LOADING) || (st == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus st = getStatus(wrapper);
    return (st == PlaylistStatus.SAVING) || (st == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus st = getStatus(wrapper);
    return st == PlaylistStatus.EXPANDING;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  @Override
  public void onDestroy()
  {
    // The loader is left alone while the status is SAVING, so a save in progress is not marked
    // cancelled; the expander is cancelled when it is running or still pending.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null) && (this.playlistLoader.isRunning()))
      this.playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
    if ((this.playlistExpander != null) && ((this.playlistExpander.isRunning()) || (this.playlistExpander.isPending())))
      this.playlistExpander.cancel();

    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread before the intent is queued, so a cancel reaches the request
    // the worker is busy with; super still queues the cancel intent, and onHandleIntent then
    // ignores it.
    if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistLoader != null)
        this.playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
      if (this.playlistExpander != null)
        this.playlistExpander.cancel();
      // stopSelf leads to onDestroy, which cancels the expander again if it is still running or
      // pending.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
