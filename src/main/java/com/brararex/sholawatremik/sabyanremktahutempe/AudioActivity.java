/*
 * Base of the audio pages: it lists a page's playlist, plays a tapped track and offers track info,
 * add to playlist and download actions from a context menu. The playlist arrives through local
 * broadcasts after onCreate asks the page's manager service to load it; a missing one is expanded
 * from resource arrays. Download state comes from the bound AudioCacheService, pointed at the
 * page's own cache file on connect and on resume. Track info is read on a worker thread, and the
 * main-thread handler delivers its result, timeout or error, dropping any whose fetch was stopped
 * since.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The shared work of the audio pages: the playlist shown through the page's own manager, play,
 * track info, add to playlist and the download cache. Each page supplies its manager and helpers.
 */
public abstract class AudioActivity extends Activity
{
	/**
	 * Ids for showDialog and onCreateDialog: DIALOG_TRACK_INFO is the alert with the tags,
	 * DIALOG_FETCH_TRACK_INFO the progress shown while they are read.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_FETCH_TRACK_INFO = 3;
	static final long TRACK_INFO_TIMEOUT_MILLIS = 15000;

	private static final String EXTRA = "com.brararex.sholawatremik.sabyanremktahutempe.PlaylistManager.extra.";
	private static final String CACHE_BROADCAST = "com.brararex.sholawatremik.sabyanremktahutempe.AudioCache.broadcast.";
	private static final String CACHE_START = "com.brararex.sholawatremik.sabyanremktahutempe.AudioCache.action.START";

	/**
	 * Created in the constructor, which runs on the main thread, so everything posted to it runs
	 * there.
	 */
	private final Handler handler = new Handler();
	private final List<AudioItem> items = new ArrayList<>();
	private ArrayAdapter<AudioItem> adapter;
	/**
	 * Null until the service connects and after it disconnects; every use outside useOwnCache
	 * checks for that.
	 */
	private AudioCacheController cache;
	/**
	 * The fetch whose result may still be shown; runIfCurrent compares against it and
	 * stopTrackInfoFetch clears it.
	 */
	private Thread trackInfoFetch;
	private Runnable trackInfoTimeout;
	private String trackInfoText = "";

	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ((getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action))
			{
				// First run: seed the manager and build the playlist from the resources.
				setCurrentPlaylist(new Playlist(getClass().getSimpleName(), getTitle().toString()));
				// Asks the manager to expand the playlist from the track resource arrays and save
				// it; the receiver shows it on PLAYLIST_EXPANDED.
				startService(createLoadIntent(getPlaylistFilename())
					.setAction(getActionPrefix() + "action.EXPAND")
					.putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
					.putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
					.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
					.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
					.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
			}
			else if ((getActionPrefix() + "broadcast.PLAYLIST_LOADED").equals(action) ||
				(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED").equals(action))
			{
				// showPlaylist ignores a null playlist, so a broadcast that comes before the
				// manager holds one leaves the list as it is.
				showPlaylist(getCurrentPlaylist());
			}
			else
			{
				// A cache broadcast: the rows show the new status.
				adapter.notifyDataSetChanged();
			}
		}
	};

	private final ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			cache = ((ServiceBinder<AudioCacheService>)binder).getService();
			// On the first connect the page's cache file becomes current; onResume repeats this on
			// later returns to the page.
			useOwnCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Called when the service's process is lost, not on unbindService; cache actions are
			// skipped until it reconnects.
			cache = null;
		}
	};

	/**
	 * Returns the intent that starts the page's manager service on the named playlist file; the
	 * receiver reuses it with the EXPAND action.
	 */
	protected abstract Intent createLoadIntent(String filename);

	protected abstract String getActionPrefix();

	protected abstract Playlist getCurrentPlaylist();

	protected abstract void setCurrentPlaylist(Playlist playlist);

	/**
	 * The page's dialog-text field, which prefills the new playlist name.
	 */
	protected abstract String getDialogText();

	protected abstract Dialogs.ResultListener createResultListener(AudioItem item);

	protected abstract TrackInfoCallback createTrackInfoCallback(AudioItem item);

	protected abstract Runnable createTrackInfoFallback(AudioItem item);

	protected abstract Runnable createTrackInfoError();

	String getPlaylistFilename()
	{
		return getClass().getSimpleName() + ".playlist";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_page);

		// ArrayAdapter fills track_title from the item's toString; getView overwrites it with the
		// title and adds the cache status line.
		adapter = new ArrayAdapter<AudioItem>(this, R.layout.audio_row, R.id.track_title, items)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				View row = super.getView(position, convertView, parent);
				((TextView)row.findViewById(R.id.track_title)).setText(getItem(position).title);
				((TextView)row.findViewById(R.id.track_status)).setText(getCacheStatus(getItem(position)));
				return row;
			}
		};

		ListView list = findViewById(R.id.track_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener((parent, view, position, id) -> play(items.get(position)));
		registerForContextMenu(list);

		IntentFilter filter = new IntentFilter();
		filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
		filter.addAction(CACHE_BROADCAST + "STATUS_CHANGE");
		filter.addAction(CACHE_BROADCAST + "DOWNLOADED");
		filter.addAction(CACHE_BROADCAST + "DELETED");
		filter.addAction(CACHE_BROADCAST + "LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the load request below, so the manager's first broadcast has a
		// receiver to reach.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

		// Started as well as bound, so that downloads go on when the last page unbinds.
		startService(new Intent(this, AudioCacheService.class).setAction(CACHE_START));
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		startService(createLoadIntent(getPlaylistFilename()));
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Before the first connect the service callback does this instead; later it makes this
		// page's file current again after another page made its own current.
		if (cache != null)
		{
			useOwnCache();
		}
	}

	/**
	 * Makes the page's own cache file, named after the page, the current one and shows its rows.
	 */
	private void useOwnCache()
	{
		cache.setCurrentFilename(getClass().getSimpleName() + ".cache");
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy()
	{
		// Stops a running fetch first, so its posted result, timeout or error finds no current
		// fetch and leaves the destroyed page alone.
		stopTrackInfoFetch();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		unbindService(cacheConnection);
		super.onDestroy();
	}

	private void showPlaylist(Playlist playlist)
	{
		if (playlist != null)
		{
			setTitle(playlist.title);
			items.clear();
			items.addAll(playlist.tracks);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * A download in progress or ended shows its status; otherwise whether the file is there.
	 */
	private String getCacheStatus(AudioItem item)
	{
		// Without a service every track shows as not downloaded.
		CacheItem.Status status = (cache != null) ? cache.getCacheItem(item.path).status : CacheItem.Status.READY;
		if (status == CacheItem.Status.READY)
		{
			return getString((cache != null && cache.isDownloaded(item.path)) ? R.string.status_downloaded : R.string.status_not_downloaded);
		}
		// Any status other than READY, such as DOWNLOADED, shows as its enum name.
		return status.name();
	}

	/**
	 * The downloaded file when the track is cached, else its URL.
	 */
	private String getPlayablePath(AudioItem item)
	{
		if (cache != null && cache.isDownloaded(item.path))
		{
			return cache.getLocalPath(item.path);
		}
		return item.path;
	}

	void play(AudioItem item)
	{
		// Played through AudioService from the local file when cached, so a downloaded track needs
		// no network.
		startService(AudioService.createPlayIntent(this, getPlayablePath(item), item.title));
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);
		menu.add(0, R.string.track_info, 0, R.string.track_info);
		menu.add(0, R.string.add_to_playlist, 0, R.string.add_to_playlist);
		menu.add(0, R.string.download, 0, R.string.download);
		menu.add(0, R.string.delete_download, 0, R.string.delete_download);
		menu.add(0, R.string.cancel_download, 0, R.string.cancel_download);
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		AudioItem item = items.get(((AdapterView.AdapterContextMenuInfo)menuItem.getMenuInfo()).position);
		int id = menuItem.getItemId();

		if (id == R.string.track_info)
		{
			fetchTrackInfo(item);
		}
		else if (id == R.string.add_to_playlist)
		{
			Dialogs.showEntryChooser(this, AudioEntry.list(this), getDialogText(), createResultListener(item));
		}
		else if (cache != null && id == R.string.download)
		{
			cache.queueDownload(item.path);
		}
		else if (cache != null && id == R.string.delete_download)
		{
			cache.deleteCached(item.path);
		}
		else if (cache != null && id == R.string.cancel_download)
		{
			cache.cancelDownload(item.path);
		}
		else
		{
			return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	/**
	 * Reads the track's tags off the main thread. The page's callback gets them, its fallback runs
	 * when they take too long, and its error runnable runs when they can't be read.
	 */
	void fetchTrackInfo(AudioItem item)
	{
		stopTrackInfoFetch();
		showDialog(DIALOG_FETCH_TRACK_INFO);

		final TrackInfoCallback callback = createTrackInfoCallback(item);
		final Runnable error = createTrackInfoError();
		final String path = getPlayablePath(item);
		trackInfoTimeout = createTrackInfoFallback(item);
		// The fallback runs unless stopTrackInfoFetch removes it first, which the callback and the
		// error path both do.
		handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLIS);

		trackInfoFetch = new Thread(() ->
		{
			// The lambda's own Thread, the same object stored in trackInfoFetch before start, is
			// what runIfCurrent compares.
			final Thread fetch = Thread.currentThread();
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try
			{
				// URLs starting with http, https included, are read over the network with empty
				// request headers; anything else is taken as a local file path.
				if (path.startsWith("http"))
				{
					retriever.setDataSource(path, new HashMap<String, String>());
				}
				else
				{
					retriever.setDataSource(path);
				}

				final TrackInfo info = new TrackInfo();
				info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
				info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
				info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
				info.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
				info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
				runIfCurrent(fetch, () -> callback.onTrackInfo(info));
			}
			catch (RuntimeException e)
			{
				// setDataSource throws a RuntimeException for a source it can't open; the error
				// path stops the fetch first so the timeout won't also fire.
				runIfCurrent(fetch, () ->
				{
					stopTrackInfoFetch();
					error.run();
				});
			}
			finally
			{
				try
				{
					retriever.release();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		});
		trackInfoFetch.start();
	}

	private static String tag(MediaMetadataRetriever retriever, int key)
	{
		String value = retriever.extractMetadata(key);
		// extractMetadata gives null for an absent tag; the empty string lets setTrackInfo skip
		// it.
		return (value != null) ? value : "";
	}

	/**
	 * Runs the result on the main thread unless the fetch was stopped or replaced meanwhile.
	 */
	private void runIfCurrent(final Thread fetch, final Runnable result)
	{
		// Posting moves the result to the main thread, where trackInfoFetch is only changed, so no
		// other fetch can start between the check and the run.
		handler.post(() ->
		{
			if (trackInfoFetch == fetch)
			{
				result.run();
			}
		});
	}

	/**
	 * Cancels the running track-info fetch and its timeout.
	 */
	void stopTrackInfoFetch()
	{
		handler.removeCallbacks(trackInfoTimeout);
		trackInfoTimeout = null;
		// The worker thread is not interrupted; it runs to its end and its result is dropped.
		trackInfoFetch = null;
	}

	/**
	 * Puts the page's track fields into dialog 2, one line each, leaving out empty ones.
	 */
	void setTrackInfo(String... fields)
	{
		StringBuilder text = new StringBuilder();
		for (String field : fields)
		{
			if (field != null && field.length() > 0)
			{
				// Example: ("Song", "", "Artist", null, "", "/a.mp3") gives
				// "Song\nArtist\n/a.mp3", with a newline only between kept fields.
				text.append(text.length() > 0 ? "\n" : "").append(field);
			}
		}
		trackInfoText = text.toString();
	}

	/**
	 * Applies a chosen entry: the item is added to that playlist of the user's.
	 */
	void addToEntry(AudioItem item, AudioEntry entry)
	{
		try
		{
			entry.add(this, item);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Activity keeps each dialog after its first onCreateDialog, which is why the page removes
		// dialog 2 before showing new info.
		if (id == DIALOG_FETCH_TRACK_INFO)
		{
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.fetching_track_info));
			dialog.setIndeterminate(true);
			return dialog;
		}
		if (id == DIALOG_TRACK_INFO)
		{
			return new AlertDialog.Builder(this)
				.setTitle(R.string.track_info)
				.setMessage(trackInfoText)
				.setPositiveButton(android.R.string.ok, null)
				.create();
		}
		return super.onCreateDialog(id);
	}
}
