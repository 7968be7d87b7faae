/*
 * An IntentService that loads a playlist from a file, expands the current playlist with tracks
 * from string-array resources, and saves it, reporting each outcome as a local broadcast. Work
 * intents run one at a time in onHandleIntent on the service's worker thread. onStartCommand
 * handles CANCEL first, on the calling thread, by flagging the service and cancelling the active
 * loader or expander before the intent is queued. Status lives both in a volatile field and in
 * private SharedPreferences, so static helpers such as isLoading can read it through any Context.
 * The static currentPlaylist links the actions: LOAD sets it, EXPAND reads and replaces it, and
 * SAVE writes it out.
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

/**
 * Manages the playlist (loading and saving, and loading contents from resources)
 * Responds to these actions: LOAD, EXPAND, SAVE, CANCEL
 */
public class Audio306503_PlaylistManager extends IntentService
{
    /////////////////////////////////////////////////////////
    // Constants and other static members

    private static final String DEFAULT_ACTION_PREFIX =
            "com.brararex.sholawatremik.sabyanremktahutempe.Audio306503.PlaylistManager.";

    /**
     * Incoming actions. onHandleIntent acts on LOAD, EXPAND and SAVE; CANCEL takes effect in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = DEFAULT_ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = DEFAULT_ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = DEFAULT_ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = DEFAULT_ACTION_PREFIX + "action.CANCEL";

    /**
     * Outgoing events, sent only through LocalBroadcastManager, so only receivers in this process
     * get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            DEFAULT_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            DEFAULT_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            DEFAULT_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            DEFAULT_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            DEFAULT_ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extra keys use a different prefix from the actions, so senders and receivers must use these
     * exact constants.
     */
    private static final String EXTRA_PREFIX =
            "com.brararex.sholawatremik.sabyanremktahutempe.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * Maximum playlist age in milliseconds; 0 or less turns the staleness check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Name of the private preferences file that holds the persisted status under the STATUS key.
     */
    private static final String PLAYLIST_MANAGER_PREFERENCES_NAME =
            "com.brararex.sholawatremik.sabyanremktahutempe.Audio306503.PlaylistManager";

    private static final String STATUS = "STATUS";

    /////////////////////////////////////////////////////////////////////////
    // State

    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and mark this loader
     * cancelled while the worker thread may be using it.
     */
    private volatile Playlist.PlaylistLoader storage;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by CANCEL in onStartCommand. LOAD checks it after loading and EXPAND checks it
     * before expanding.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate; every broadcast depends on it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the persisted status. broadcastError and the NOT_LOADED event report its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    ///////////////////////////////////////////////////////////////////////////
    // Intents

    static Intent createLoadIntent(
            final Context context, final String filename )
    {
        // Builds an explicit intent for this service. A max age of 0 turns staleness off, so the
        // file loads whatever its age.
        Intent intent = new Intent( ACTION_LOAD, null,
                context, Audio306503_PlaylistManager.class );
        intent.putExtra( EXTRA_FILENAME, filename );
        intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );

        return intent;
    }
      ////////////////////////////////////////////////////////////////////////
    // Load / Save

    private Playlist loadPlaylist( final String filename, long max_age )
    {
        // Returns null when the loader is cancelled or fails, when the file is stale or missing,
        // or on an IOException. Only the last three change the status; the first two leave it at
        // LOADING.
        Playlist playlist = null;
        // Kept in the field so CANCEL and onDestroy can reach the running loader.
        storage = new Playlist.PlaylistLoader();

        if ( storage==null )
        {
            return( null );
        }

        long now = 0;

        try
        {
            // The clock is read before load(), so the time spent loading does not count toward the
            // age.
            now = System.currentTimeMillis();
            storage.load( this, filename );

            boolean task_good =
                    !storage.isCancelled() && !storage.hasFailed();

            // The status is left unchanged here. onHandleIntent then reports a cancel as
            // CANCELLED_LOADING, and a plain failure as NOT_LOADED with status LOADING.
            if ( !task_good )
            {
                return( null );
            }

            // Staleness applies only when max_age > 0. A modification time in the future gives a
            // negative age and also counts as stale. Example: max_age 86,400,000 and a playlist
            // saved two days ago gives age 172,800,000, so the result is STALE.
            long age = now - storage.timestamp;
            if ( (max_age > 0L) && ((age < 0L) || (age > max_age)) )
            {
                setStatus( PlaylistStatus.STALE );
                return( null );
            }

            playlist = storage.getPlaylist( this );
            setStatus( PlaylistStatus.FRESH );

            // AudioService is told before the LOADED broadcast goes out from onHandleIntent.
            AudioService.onPlaylistLoaded( playlist );
        }
        catch (FileNotFoundException ex)
        {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // get its own status.
            setStatus( PlaylistStatus.NOT_FOUND );
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            setStatus( PlaylistStatus.ERROR_LOADING );
        }

        return( playlist );
    }

    ////////////////////////////////////////////////////////////////////////
    // Properties
    
    static PlaylistStatus getStatus( ContextWrapper context )
    {
        // Returns UNKNOWN when nothing has been stored yet. A stored string that is not a
        // PlaylistStatus name makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences i_sharedPreferences =
                context.getSharedPreferences(
                        PLAYLIST_MANAGER_PREFERENCES_NAME, MODE_PRIVATE );
        
        if (
            (i_sharedPreferences!=null) &&
            (i_sharedPreferences.contains( STATUS ))
           )
        {
            status = PlaylistStatus.valueOf(
                i_sharedPreferences.getString( 
                        STATUS, PlaylistStatus.UNKNOWN.name()) ); 
        }
        
        return status;
    }

    /**
     * Every action and broadcast name in this service starts with this prefix.
     */
    public static String getActionPrefix()
    {
        return DEFAULT_ACTION_PREFIX;
    }

    /**
     * Replaces the shared playlist that EXPAND and SAVE will use next.
     */
    static void setCurrentPlaylist( final Playlist i_playlist )
    {
        currentPlaylist = i_playlist;
    }

    /////////////////////////////////////////////////////////////////////////
    // Save

    private void savePlaylist( Playlist playlist, final String filename )
    {
        // Only a successful save leaves the labeled block early. A null or empty filename, a null
        // playlist or an IOException all fall through to ERROR_SAVING and an error broadcast.
        OUTER:
        {
            if (
                (filename != null) &&
                (!"".equals( filename )) &&
                (playlist != null)
               )
            {
                setStatus( PlaylistStatus.SAVING );

                // The field now holds a saver. While the status is SAVING, onDestroy does not
                // cancel it.
                storage = new Playlist.PlaylistLoader( playlist );

                if ( storage==null )
                {
                    return;
                }

                try
                {
                    storage.save( this, filename );
                    setStatus( PlaylistStatus.SAVED );

                    Intent event = new Intent();
                    event.setAction( BROADCAST_PLAYLIST_SAVED );
                    event.addCategory( Intent.CATEGORY_DEFAULT );
                    event.putExtra( EXTRA_FILENAME, filename );

                    broadcastManager.sendBroadcast( event );
                    // Jumps past the error status and error broadcast below.
                    break OUTER;
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                }
            }

            // The error broadcast carries the filename, or no filename extra when it was null.
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( filename, null );
        }

        return;
    }

    private void setStatus( final PlaylistStatus i_status )
    {
        // The field is set first and the preference is written with commit(), which is
        // synchronous, so getStatus in any component sees the new value as soon as this returns.
        status = i_status;

        SharedPreferences i_sharedPreferences =
                getSharedPreferences(
                        PLAYLIST_MANAGER_PREFERENCES_NAME, MODE_PRIVATE );

        if ( i_sharedPreferences != null )
        {
            SharedPreferences.Editor i_editor = i_sharedPreferences.edit();

            if ( i_editor != null )
            {
                i_editor.putString( STATUS, i_status.name() );
                i_editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell the cause apart. The filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError( final String filename, final String id )
    {
        Intent event = new Intent();
        event.setAction( BROADCAST_ERROR );
        event.addCategory( Intent.CATEGORY_DEFAULT );
        event.putExtra( EXTRA_STATUS, status.name() );

        if ( filename != null )
        {
            event.putExtra( EXTRA_FILENAME, filename );
        }

        if ( id != null )
        {
            event.putExtra( EXTRA_PLAYLIST_ID, id );
        }

        broadcastManager.sendBroadcast( event );
    }

    /////////////////////////////////////////////////////////////////////////
    // Simple "getters" and other static members

    static Playlist getCurrentPlaylist()
    {
        // May be null until a LOAD succeeds or setCurrentPlaylist is called.
        return( currentPlaylist );
    }

    static boolean isExpanding( ContextWrapper ctx )
    {
        // Reads the persisted status, not the instance field, so it works without a service
        // instance.
        PlaylistStatus status = getStatus( ctx );

        return( status == PlaylistStatus.EXPANDING );
    }

    static boolean isLoading( ContextWrapper ctx )
    {
        PlaylistStatus status = getStatus( ctx );

        // EXPANDING also counts as loading.
        return( (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING) );
    }

    static boolean isSaving( ContextWrapper ctx )
    {
        PlaylistStatus status = getStatus( ctx );

        // EXPANDING counts as saving too, which matches that an EXPAND intent may end with a save.
        return( (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING) );
    }

    ///////////////////////////////////////////////////////////////////////////
    // Service overrides

    public Audio306503_PlaylistManager()
    {
        // The name passed to super is used for the IntentService worker thread.
        super( "Audio306503_PlaylistManager" );
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Created before any intent is handled, because every branch of onHandleIntent can
        // broadcast.
        broadcastManager = LocalBroadcastManager.getInstance( this );
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is allowed to finish; only a running load is cancelled when the
        // service is destroyed.
        if ( (status != PlaylistStatus.SAVING) )
        {
            if ( (storage != null) && storage.isRunning() )
            {
                storage.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }

        // A pending expander is cancelled too, not just a running one.
        if (
            (expander != null) &&
            (expander.isRunning() || expander.isPending())
           )
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent( Intent intent )
    {
        // Runs on the worker thread, one intent at a time, so loads, expansions and saves never
        // overlap.
        if ( intent != null )
        {
            final String action = intent.getAction();

            if ( ACTION_LOAD.equals( action ) )
            {
                // LOADING is persisted before the filename is checked, so a bad request shows as
                // LOADING only briefly before ERROR_LOADING.
                setStatus( PlaylistStatus.LOADING );

                final String filename =
                        intent.getStringExtra( EXTRA_FILENAME );

                // With no extra the default is one day: 1 × 24 × 60 × 60 × 1000 = 86,400,000 ms.
                // createLoadIntent always sends 0 instead.
                final long max_age =
                        intent.getLongExtra(
                                EXTRA_MAX_AGE_MILLISECS, 1L*24L*60L*60L*1000L );

                if ( (filename == null) || ("".equals( filename )) )
                {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( filename, null );
                }
                else
                {
                    Playlist playlist =
                        loadPlaylist( filename, max_age );

                    // Checked after loading, so a CANCEL that arrives during the load discards
                    // even a playlist that loaded.
                    if (
                        (cancelled) ||
                        (storage != null && storage.isCancelled()) ||
                        (expander != null && expander.isCancelled())
                       )
                    {
                        setStatus( PlaylistStatus.CANCELLED_LOADING );
                        broadcastError( filename, null );
                        return;
                    }

                    // The status extra tells why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING if
                    // the loader failed without an exception.
                    if ( playlist == null )
                    {
                        Intent event = new Intent();
                        event.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
                        event.addCategory( Intent.CATEGORY_DEFAULT );
                        event.putExtra( EXTRA_STATUS, status.name() );
                        event.putExtra( EXTRA_FILENAME, filename );

                        broadcastManager.sendBroadcast( event );
                        return;
                    }

                    if ( playlist != null )
                    {
                        Intent event = new Intent();
                        event.setAction( BROADCAST_PLAYLIST_LOADED );
                        event.addCategory( Intent.CATEGORY_DEFAULT );
                        // The shared playlist is set before the broadcast, so receivers that call
                        // getCurrentPlaylist see the new one.
                        currentPlaylist = playlist;
                        event.putExtra( EXTRA_FILENAME, filename );
                        event.putExtra( EXTRA_PLAYLIST_ID, playlist.id );

                        broadcastManager.sendBroadcast( event );
                    }
                }
            }
            else
            if ( ACTION_EXPAND.equals( action ) )
            {
                setStatus( PlaylistStatus.EXPANDING );

                // Expansion needs a playlist from an earlier LOAD or from setCurrentPlaylist;
                // without one it reports ERROR_EXPANDING with no filename or id.
                Playlist playlist_loaded = currentPlaylist;

                if ( playlist_loaded == null )
                {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                    return;
                }

                String id = playlist_loaded.id;

                // Missing resource extras default to 0, which is not a valid resource id, so
                // getStringArray below would throw Resources.NotFoundException. Callers must send
                // all four.
                int files_res_id =
                        intent.getIntExtra(
                                EXTRA_FILES_RES_ID, 0 );
                int titles_res_id =
                        intent.getIntExtra(
                                EXTRA_TITLES_RES_ID, 0 );
                int descriptions_res_id =
                        intent.getIntExtra(
                                EXTRA_DESCRIPTIONS_RES_ID, 0 );
                int track_types_res_id =
                        intent.getIntExtra(
                                EXTRA_TRACK_TYPES_RES_ID, 0 );

                String save_as = intent.getStringExtra( EXTRA_FILENAME );
                // Saving requires the flag and a filename that is not empty. A null filename
                // passes this check, because "".equals(null) is false, and savePlaylist then
                // reports ERROR_SAVING.
                boolean save =
                        (!"".equals( save_as )) &&
                        intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING, false );

                Playlist playlist_expanded = null;

                // This check runs before any work starts. A later cancel is caught after
                // expansion.
                if ( cancelled )
                {
                    setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                    broadcastError( null, playlist_loaded.id );
                    return;
                }
                else
                {
                    Resources res = getResources();

                    if ( res != null )
                    {
                        // Kept in the field so CANCEL and onDestroy can cancel it while expand()
                        // runs.
                        expander = new Playlist.PlaylistExpander(
                                playlist_loaded.id, playlist_loaded.title );

                        if ( expander != null )
                        {
                            String[] files =
                                    res.getStringArray( files_res_id );

                            String[] titles =
                                    res.getStringArray( titles_res_id );

                            String[] descriptions =
                                    res.getStringArray( descriptions_res_id );

                            String[] track_types =
                                    res.getStringArray( track_types_res_id );

                            // The expanded playlist keeps the author, image URL, description and
                            // category of the loaded one.
                            expander.author =
                                    playlist_loaded.author;

                            expander.imageUrl =
                                    playlist_loaded.imageUrl;

                            expander.description =
                                    playlist_loaded.description;

                            expander.category =
                                    playlist_loaded.category;

                            // The four resource arrays are handed to expand() in the order files,
                            // titles, descriptions, track types.
                            playlist_expanded = expander.expand(
                                    files, titles, descriptions, track_types ).getPlaylist();
                        }
                    }
                }

                // Checked after expansion, so a cancel() from CANCEL or onDestroy() reports
                // CANCELLED_EXPANDING even if a playlist came back.
                if ( (expander != null) && expander.isCancelled() )
                {
                    setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                    broadcastError( null, id );
                    return;
                }

                if ( playlist_expanded != null )
                {
                    setStatus( PlaylistStatus.EXPANDED );
                    // AudioService is told before the EXPANDED broadcast. The shared playlist is
                    // replaced just below.
                    AudioService.onPlaylistExpanded( playlist_expanded );
                    
                    if ( playlist_expanded != null )
                    {
                        Intent event = new Intent();
                        event.setAction( BROADCAST_PLAYLIST_EXPANDED );
                        event.addCategory( Intent.CATEGORY_DEFAULT );
                        // The expanded playlist replaces the loaded one before the broadcast, so a
                        // later SAVE writes the expanded version.
                        currentPlaylist = playlist_expanded;
                        event.putExtra( EXTRA_PLAYLIST_ID, playlist_expanded.id );

                        broadcastManager.sendBroadcast( event );
                    }

                    // The save runs after the EXPANDED broadcast, so the status goes EXPANDED,
                    // then SAVING, then SAVED or ERROR_SAVING.
                    if ( save )
                    {
                        savePlaylist( playlist_expanded, save_as );
                    }
                }
                else
                {
                    // Reached when expand() returned no playlist.
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, id );
                }
            }
            else
            if ( ACTION_SAVE.equals( action ) )
            {
                // Saves whatever the shared playlist is now. A null playlist or a missing filename
                // ends as ERROR_SAVING.
                setStatus( PlaylistStatus.SAVING );

                Playlist playlist_to_save = currentPlaylist;
                final String filename =
                        intent.getStringExtra( EXTRA_FILENAME );

                savePlaylist( playlist_to_save, filename );
            }
            else
            if ( ACTION_CANCEL.equals( action ) )
            {
            }
        }
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int start_id )
    {
        // Runs on the main thread before the intent is queued, so CANCEL can stop work that the
        // worker thread is busy with.
        if ( intent != null )
        {
            final String action = intent.getAction();

            if ( ACTION_CANCEL.equals( action ) )
            {
                // This flag alone covers a cancel that arrives before a loader or expander has
                // been created.
                cancelled = true;

                if ( storage != null )
                {
                    storage.state = Playlist.PlaylistLoader.State.CANCELLED;
                }

                if ( expander != null )
                {
                    expander.cancel();
                }

                // Asks the service to stop, which leads to onDestroy and its own cancel checks.
                stopSelf();
            }
        }

        // The CANCEL intent is still queued by super; onHandleIntent does nothing for it.
        return( super.onStartCommand( intent, flags, start_id ) );
    }
}
