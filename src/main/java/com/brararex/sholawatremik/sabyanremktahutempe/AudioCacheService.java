package com.brararex.sholawatremik.sabyanremktahutempe;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController
{
	// Cache maps keyed by cache filename, shared across threads.
	private static Map<String, AudioCacheMap> cacheMaps = null;
	/**
	 * Starts empty rather than null so equals checks need no guard; an empty value means no file
	 * is current.
	 */
	private String currentFilename = "";
	private String pendingFilename = "";
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Name of the load in flight, which loadFile will not start again. It is cleared when the
	 * loader reports on that name and reset to empty by onCreate and onDestroy.
	 */
	private String loadingFilename;
	/**
	 * Name of the save in flight, which startSaving will not start again. It is cleared when the
	 * saver reports on that name and reset to empty by onCreate and onDestroy.
	 */
	private String savingFilename;
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Incremented by each startDownload call that starts a download, and decremented by
	 * terminal download broadcasts. The service leaves the foreground when the count reaches zero.
	 */
	private int activeDownloads;
	/**
	 * URIs whose downloads this service treats as in flight; null when there are none.
	 */
	private Set<String> pendingDownloads;
	private StatusListener statusListener;
	/**
	 * Declared above the cacheMap field because field initializers run in source order; placed
	 * below it, cacheMap would be built with a null delete listener.
	 */
	private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener()
	{
		@Override
		public final void onDelete(String key, String filePath, boolean success)
		{
			// Deletions made by the map are reported the same way deleteCached reports its own:
			// DELETED on success, or ERROR naming the path on failure.
			if (success)
			{
				sendDeleted(key, filePath);
			}
			else
			{
				sendError(key, getString(R.string.unable_to_delete_file, filePath));
			}
		}
	};

	// Blank map until a file is set; replaced by the map of the current file.
	AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteListener);
	android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	private StatusListener mapStatusListener = new StatusListener()
	{
		@Override
		public final void onStatusChanged(String key, CacheItem.Status status)
		{
			// Every status change stamps lastChangeTime, and hasChangedSinceSave compares that
			// stamp with the last save.
			lastChangeTime = System.currentTimeMillis();

			// Notify receivers of the status change.
			Intent intent = new Intent();
			intent.setAction("com.brararex.sholawatremik.sabyanremktahutempe.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.brararex.sholawatremik.sabyanremktahutempe.extra.STATUS", status.name());
			intent.putExtra("com.brararex.sholawatremik.sabyanremktahutempe.extra.FILE", key);
			localBroadcastManager.sendBroadcast(intent);

			if (statusListener != null)
			{
				statusListener.onStatusChanged(key, status);
			}
		}
	};

	/**
	 * Stores the provided cache map under the provided key.
	 *
	 * @param key The key to associate with the provided cache map.
	 * @param cacheMap The cache map to associate with the provided key. Null removes the key.
	 */
	public static void putCacheMap(String key, AudioCacheMap cacheMap)
	{
		// Null or empty keys are ignored, and a null map removes the key.
		if (key != null && key.length() > 0)
		{
			// The map is created on the first put; getCacheMap returns null until then.
			if (cacheMaps == null)
			{
				cacheMaps = new ConcurrentHashMap<>();
			}

			if (cacheMaps != null)
			{
				if (cacheMap != null)
				{
					cacheMaps.put(key, cacheMap);
				}
				else
				{
					cacheMaps.remove(key);
				}
			}
		}
	}

	/**
	 * Retrieves the cache map for the provided key.
	 *
	 * @param key The key to search the cache map list for. Null or empty keys return null.
	 * @return The cache map for the provided key. Will return null if none is found.
	 */
	public static AudioCacheMap getCacheMap(String key)
	{
		AudioCacheMap result = null;

		if (key != null && key.length() > 0 && cacheMaps != null)
		{
			result = cacheMaps.get(key);
		}

		return result;
	}

	/**
	 * Checks if the cache has changed since it was last saved, and saves it if it has.
	 */
	private void saveIfChanged()
	{
		if (hasChangedSinceSave())
		{
			startSaving(currentFilename, cacheMap);
		}
	}

	/**
	 * Marks the provided file as not found. This prevents the audio service from repeatedly
	 * attempting to load a file that does not exist.
	 *
	 * @param context The context for retrieving preferences.
	 * @param filename The filename of the file that was not found.
	 */
	private static void markNotFound(Context context, String filename)
	{
		// The flag is stored in the "AudioCacheService" preferences as "notfound_" plus the name,
		// the same key ensureLoaded reads. apply() writes in the background. A null or empty name
		// is ignored.
		if (filename != null && filename.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Starts an intent service for saving the provided audio cache map to a file belonging to the
	 * provided filename.
	 *
	 * @param filename The saved file name.
	 * @param cacheMap The cache to save.
	 */
	private void startSaving(String filename, AudioCacheMap cacheMap)
	{
		if (filename != null && filename.length() > 0 && cacheMap != null)
		{
			// Ensure we are not re-saving the same file.
			if (!filename.equals(savingFilename))
			{
				// Only the filename travels in the intent, so the map is registered under that
				// name first. A repeat save of the name already in flight is dropped, and a
				// different name replaces savingFilename.
				Intent intent = new Intent(this, AudioCacheSaver.class);
				AudioCacheService.putCacheMap(filename, cacheMap);
				intent.putExtra("com.brararex.sholawatremik.sabyanremktahutempe.extra.FILENAME", filename);
				savingFilename = filename;
				// On Android 8 and later, startForegroundService obliges the started service to
				// call startForeground shortly after it starts.
				android.support.v4.content.ContextCompat.startForegroundService(this, intent);
			}
		}
	}

	/**
	 * Sets a new currently loaded file. Note that this isn't the file being saved, but the loaded
	 * file for cache operations.
	 *
	 * @param filename The new currently loaded file. If the incoming file has no existing cache,
	 *                 a load of its saved cache file is started.
	 * @param mergeAndDelete Flag indicating whether to merge the current cache map into the
	 *                       existing map of the new file.
	 */
	private void setCurrentFile(String filename, boolean mergeAndDelete)
	{
		// Retrieve the saved audio cache map if it already exists.
		AudioCacheMap newCacheMap = getCacheMap(filename);

		// In this branch a new map registered under the name replaces the current one, taking its
		// entries when mergeAndDelete is set, and the loader is started to fill it.
		if (newCacheMap == null)
		{
			// Pre-existing data cannot be found. Load from saved files.
			AudioCacheMap oldCacheMap = cacheMap;
			cacheMap = new AudioCacheMap(mapDeleteListener);
			if (mergeAndDelete && oldCacheMap != null)
			{
				cacheMap.mergeFrom(oldCacheMap);
			}
			cacheMap.statusListener = mapStatusListener;
			AudioCacheService.putCacheMap(filename, cacheMap);
			loadFile(filename);
		}
		else
		{
			// Update replaceable object properties.
			newCacheMap.deleteListener = mapDeleteListener;
			newCacheMap.statusListener = mapStatusListener;

			// The identity check keeps a map from being merged into itself.
			if (mergeAndDelete && cacheMap != null && newCacheMap != cacheMap)
			{
				newCacheMap.mergeFrom(cacheMap);
			}

			cacheMap = newCacheMap;
		}

		currentFilename = filename;
	}

	/**
	 * Flag indicating whether the cache has changed since last saved.
	 *
	 * @return True if the cache has changed since last saved; false if it has not.
	 */
	private boolean hasChangedSinceSave()
	{
		// Both stamps start at 0, so nothing counts as changed until a status change. For example,
		// a change at 5000 ms after a save at 4000 ms means a save is due, and a save acknowledged
		// at 6000 ms clears it.
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 * Retrieves a notification builder for building a working notification during foreground
	 * service operations.
	 *
	 * @return The notification builder.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			// The channel id must match the channel created in onCreate, or on Android 8 and later
			// the notification is not displayed. The builder is cached so every update edits the
			// same notification.
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true) // don't play sounds when updating
				.setOngoing(true)
				.setShowWhen(false);
		}

		return notificationBuilder;
	}

	/**
	 * Adds a pending download for the provided key. This will initialize the list of pending
	 * downloads if it is not already set up.
	 *
	 * @param key The key of the item being downloaded.
	 */
	private void addPendingDownload(String key)
	{
		// Receivers drop the set to null once it empties, so it is recreated on demand here.
		if (pendingDownloads == null)
		{
			pendingDownloads = new ArraySet<>();
		}

		pendingDownloads.add(key);
	}

	/**
	 * Saves the current cache map to the provided file name.
	 *
	 * @param filename The file name to save to.
	 */
	private void saveCache(String filename)
	{
		startSaving(filename, cacheMap);
	}

	/**
	 * Sends a broadcast indicating that an unknown error has occurred.
	 */
	final void sendError()
	{
		Intent intent = new Intent();
		intent.setAction("com.brararex.sholawatremik.sabyanremktahutempe.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.brararex.sholawatremik.sabyanremktahutempe.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends an error broadcast carrying the provided text in the file extra.
	 *
	 * @param file The text to send in the file extra.
	 */
	private void sendError(String file)
	{
		Intent intent = new Intent();
		intent.setAction("com.brararex.sholawatremik.sabyanremktahutempe.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.brararex.sholawatremik.sabyanremktahutempe.extra.FILE", file);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Starts a load operation.
	 *
	 * @param filename The filename to load into the cache. If a load of the same file is already
	 *                 in progress, nothing happens.
	 */
	final void loadFile(String filename)
	{
		// Only a repeat of the load already in flight is skipped; a different name replaces
		// loadingFilename. A null or empty name does nothing.
		if (filename != null && filename.length() > 0)
		{
			// Check that we are not already loading this file.
			if (!filename.equals(loadingFilename))
			{
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.brararex.sholawatremik.sabyanremktahutempe.extra.FILENAME", filename);
				loadingFilename = filename;
				startService(intent);

				if (filename.equals(pendingFilename))
				{
					pendingFilename = "";
				}
			}
		}
	}

	/**
	 * This and the other setters do nothing once onDestroy has set cacheMap to null.
	 */
	@Override
	public final void setProgress(String key, int progress)
	{
		if (cacheMap != null)
		{
			cacheMap.setProgress(key, progress);
		}
	}

	@Override
	public final void setStatus(String key, CacheItem.Status status)
	{
		if (cacheMap != null)
		{
			cacheMap.setStatus(key, status);
		}
	}

	/**
	 * Sends a broadcast indicating that the provided URI was downloaded to the provided file path.
	 *
	 * @param uri The URI of the downloaded item.
	 * @param filePath The path of the item after the download operation succeeded.
	 */
	final void sendDownloaded(String uri, String filePath)
	{
		// Notify receivers that the file has been downloaded.
		Intent intent = new Intent();
		intent.setAction("com.brararex.sholawatremik.sabyanremktahutempe.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.brararex.sholawatremik.sabyanremktahutempe.extra.FROM_URI", uri);
		intent.putExtra("com.brararex.sholawatremik.sabyanremktahutempe.extra.TO_PATH", filePath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends a broadcast indicating that the provided URI started downloading to the provided path.
	 *
	 * @param uri The URI of the item being downloaded.
	 * @param filePath The path the item is downloaded to.
	 */
	private void sendDownloading(String uri, String filePath)
	{
		Intent intent = new Intent();
		intent.setAction("com.brararex.sholawatremik.sabyanremktahutempe.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.brararex.sholawatremik.sabyanremktahutempe.extra.FROM_URI", uri);
		intent.putExtra("com.brararex.sholawatremik.sabyanremktahutempe.extra.TO_PATH", filePath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends a broadcast indicating that the cache file with the provided filename was saved.
	 *
	 * @param filename The saved file name.
	 */
	private void sendSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.brararex.sholawatremik.sabyanremktahutempe.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.brararex.sholawatremik.sabyanremktahutempe.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public final void setReady(String key, boolean isReady)
	{
		if (cacheMap != null)
		{
			cacheMap.setReady(key, isReady);
		}
	}

	@Override
	public final boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		// A URI that is already pending returns true with no new notification, intent or counter
		// change.
		boolean result = true;

		// A URI that is already pending counts as started.
		if (!isPendingDownload(uri))
		{
			result = true;

			if (cacheMap != null && uri != null && uri.length() > 0)
			{
				// A cache hit requires no overwrite request, an existing entry and the file still
				// on disk. If any of these is missing, a fresh download follows.
				if (!overwrite && cacheMap.hasEntry(uri))
				{
					String path = cacheMap.getPath(uri);

					// Ensure the file exists, otherwise file may have been deleted or moved.
					if (new File(path).exists())
					{
						cacheMap.setStatus(uri, CacheItem.Status.READY);
						Intent intent = new Intent();
						intent.setAction("com.brararex.sholawatremik.sabyanremktahutempe.AudioCache.broadcast.ALREADY_IN_CACHE");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra("com.brararex.sholawatremik.sabyanremktahutempe.extra.FROM_URI", uri);
						intent.putExtra("com.brararex.sholawatremik.sabyanremktahutempe.extra.TO_PATH", path);
						localBroadcastManager.sendBroadcast(intent);
						return result;
					}
				}

				// If no internet connection is detected, do not proceed as the file cannot be downloaded.
				if (NetworkUtil.isConnected())
				{
					cacheMap.setStatus(uri, CacheItem.Status.QUEUED);
					// mkdirs returns false when the directory already exists, so its result is not
					// checked.
					new File(cacheMap.getCacheDir()).mkdirs();
					String filePath = cacheMap.getDownloadPath(uri);
					// The target path is stored before the downloader starts, so getLocalPath
					// reports it while the item is still queued.
					cacheMap.setPath(uri, filePath);
					Intent intent = new Intent(this, FileDownloader.class);
					intent.putExtra("com.brararex.sholawatremik.sabyanremktahutempe.extra.FROM_URI", uri);
					intent.putExtra("com.brararex.sholawatremik.sabyanremktahutempe.extra.TO_PATH", cacheMap.getPath(uri));
					intent.putExtra("com.brararex.sholawatremik.sabyanremktahutempe.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra("com.brararex.sholawatremik.sabyanremktahutempe.extra.AUTOPLAY", autoplay);
					// Lets FileDownloaderReceiver tell whether a result belongs to the cache file
					// that is current when the result arrives.
					intent.putExtra("com.brararex.sholawatremik.sabyanremktahutempe.extra.AUDIO_CACHE_FILENAME", currentFilename);
					intent.putExtra("com.brararex.sholawatremik.sabyanremktahutempe.extra.TIMESTAMP", System.currentTimeMillis());

					if (autoplayIntent != null)
					{
						intent.putExtra("com.brararex.sholawatremik.sabyanremktahutempe.extra.AUTOPLAY_INTENT", autoplayIntent);
					}

					intent.putExtra("com.brararex.sholawatremik.sabyanremktahutempe.extra.OVERWRITE", overwrite);

					// Reject HTML responses.
					ArrayList<String> blacklist = new ArrayList<>();
					blacklist.add("text/html");
					intent.putStringArrayListExtra("com.brararex.sholawatremik.sabyanremktahutempe.extra.UNACCEPTABLE_MIME_TYPES", blacklist);

					// Post a quick foreground notification while the intent service gets started up.
					NotificationCompat.Builder builder = getNotificationBuilder();
					// Clears the filename left behind by the previous download's progress updates.
					Notification notification = builder.setContentText("").build();
					activeDownloads++;
					// This uses the same id as the progress updates in FileDownloaderReceiver, so those
					// updates replace this notification instead of adding another.
					startForeground(R.id.audio_download_notification, notification);
					startService(intent);
					addPendingDownload(uri);
				}
				else
				{
					// With no connection the item's status is left as it was and false is
					// returned.
					result = false;
				}
			}
			else
			{
				// A null or empty URI, or no map, returns false.
				result = false;
			}
		}

		return result;
	}

	/**
	 * Sends a broadcast indicating that a file has been deleted from storage.
	 *
	 * @param uri The URI of the downloaded file.
	 * @param filePath The downloaded file path.
	 */
	final void sendDeleted(String uri, String filePath)
	{
		// Notify receivers that the file has been deleted.
		Intent intent = new Intent();
		intent.setAction("com.brararex.sholawatremik.sabyanremktahutempe.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.brararex.sholawatremik.sabyanremktahutempe.extra.FROM_URI", uri);
		intent.putExtra("com.brararex.sholawatremik.sabyanremktahutempe.extra.TO_PATH", filePath);
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public final void ensureLoaded(String filename)
	{
		// filename must be non-null; only the empty string is screened out.
		if (filename.length() > 0)
		{
			boolean shouldLoad = true;

			// Skip files already known not to exist.
			if (filename.length() > 0)
			{
				SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

				if (prefs != null)
				{
					// A missing flag reads as false, so names never marked not found are loaded.
					shouldLoad = !prefs.getBoolean("notfound_" + filename, false);
				}
			}

			// This starts the loader directly instead of going through loadFile, so
			// loadingFilename is neither checked nor set for merge loads, and repeated calls start
			// repeated loads.
			if (shouldLoad && !filename.equals(currentFilename))
			{
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.brararex.sholawatremik.sabyanremktahutempe.extra.FILENAME", filename);

				// Merge the loaded map with the current one and delete the old file afterwards.
				intent.putExtra("com.brararex.sholawatremik.sabyanremktahutempe.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	/**
	 * Sends a broadcast indicating that an error occurred while trying to perform an operation on the provided
	 * file or URI, with the provided message.
	 *
	 * @param key The key being worked with.
	 * @param message The error message to send to the UI for display.
	 */
	final void sendError(String key, String message)
	{
		// Notify receivers an error occurred.
		Intent intent = new Intent();
		intent.setAction("com.brararex.sholawatremik.sabyanremktahutempe.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.brararex.sholawatremik.sabyanremktahutempe.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.brararex.sholawatremik.sabyanremktahutempe.extra.FILE", key);
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public final void setCurrentFilename(String filename)
	{
		// filename must be non-null; only the empty string is screened out.
		if (filename.length() > 0)
		{
			if (cacheMap != null)
			{
				// Ignore the call if the filename is already set.
				if (filename.equals(currentFilename))
				{
					return;
				}

				// The old map is registered and saved under its own name before the switch, so its
				// entries stay reachable through cacheMaps.
				if (currentFilename != null && currentFilename.length() > 0)
				{
					// Store the current cache map under its key and save it.
					AudioCacheService.putCacheMap(currentFilename, cacheMap);
					saveCache(currentFilename);
				}
				else
				{
					// No file is set yet; keep the current entries by merging them into the new file's map.
					setCurrentFile(filename, true);
					return;
				}
			}

			// Change to the new file and set it to load.
			setCurrentFile(filename, false);
		}
	}

	final boolean isPendingDownload(String key)
	{
		// A null set means nothing is pending, and a null key is never pending.
		return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
	}

	@Override
	public final boolean queueDownload(String uri)
	{
		return startDownload(uri, false, false, null);
	}

	@Override
	public final void cancelDownload(String uri)
	{
		if (cacheMap != null && uri != null && uri.length() > 0)
		{
			CacheItem.Status status = cacheMap.getStatus(uri);

			// Only queued or downloading items can be cancelled; ask the file downloader to cancel it.
			if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
			{
				// The outcome comes back as the FileDownloader CANCELLED broadcast registered in
				// onCreate, which sets the status and adjusts the counters.
				Intent intent = new Intent("com.brararex.sholawatremik.sabyanremktahutempe.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.brararex.sholawatremik.sabyanremktahutempe.extra.FROM_URI", uri);
				intent.putExtra("com.brararex.sholawatremik.sabyanremktahutempe.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.brararex.sholawatremik.sabyanremktahutempe.extra.AUDIO_CACHE_FILENAME", currentFilename);
				startService(intent);
			}
		}
	}

	@Override
	public final boolean deleteCached(String key)
	{
		boolean result = false;

		// Only proceed when a connection is detected.
		if (cacheMap != null && key != null && key.length() > 0 && NetworkUtil.isConnected())
		{
			if (cacheMap.hasEntry(key))
			{
				// true only means the entry existed. The file deletion finishes in the background,
				// and a failure is reported as an error broadcast, not through this return value.
				result = true;
				final String localPath = cacheMap.getPath(key);
				final AudioCacheMap deletedFromMap = cacheMap;

				if (localPath != null && localPath.length() > 0)
				{
					if (new File(localPath).exists())
					{
						// Delete the file in the background.
						final FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.Callback()
							{
								@Override
								public final void onComplete(boolean success)
								{
									if (success)
									{
										// Flag the file as no longer available.
										deletedFromMap.setReady(key, false);
										deletedFromMap.setStatus(key, CacheItem.Status.READY);
										// Notify receivers that the file has been deleted.
										sendDeleted(key, localPath);
									}
									else
									{
										sendError(key, getString(R.string.unable_to_delete_file, localPath));
									}
								}
							});
						deleteTask.execute(localPath);
					}
					else
					{
						// Even if the file doesn't exist, flag it as cleared.
						cacheMap.setReady(key, false);
						// This is the same end state as a successful deletion: not ready, with
						// status READY.
						cacheMap.setStatus(key, CacheItem.Status.READY);
					}
				}
			}
		}

		return result;
	}

	@Override
	public final CacheItem getCacheItem(String key)
	{
		CacheItem result;
		if (cacheMap != null)
		{
			result = cacheMap.getItem(key);
		}
		else
		{
			// After onDestroy cacheMap is null, and callers get an empty item instead of null.
			result = CacheItem.empty();
		}

		return result;
	}

	@Override
	public final boolean isDownloaded(String key)
	{
		boolean result = false;

		if (cacheMap != null)
		{
			result = cacheMap.isTracked(key);
		}

		return result;
	}

	@Override
	public final boolean hasCacheEntry(String key)
	{
		boolean result = false;

		if (cacheMap != null)
		{
			result = cacheMap.hasEntry(key);
		}

		return result;
	}

	@Override
	public final String getLocalPath(String key)
	{
		// Returns an empty string rather than null when there is no map.
		String result = "";

		if (cacheMap != null)
		{
			result = cacheMap.getPath(key);
		}

		return result;
	}

	/**
	 * Sends a broadcast indicating that a cache file with the provided filename has finished loading.
	 */
	final void sendLoaded(String filename)
	{
		// Notify receivers the cache is ready.
		Intent intent = new Intent();
		intent.setAction("com.brararex.sholawatremik.sabyanremktahutempe.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.brararex.sholawatremik.sabyanremktahutempe.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends a broadcast indicating a file load or save operation was cancelled.
	 */
	final void sendCancelled(String filename)
	{
		// Notify receivers a cancellation has occurred.
		Intent intent = new Intent();
		intent.setAction("com.brararex.sholawatremik.sabyanremktahutempe.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.brararex.sholawatremik.sabyanremktahutempe.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind receives a new binder wrapping this service.
		return new ServiceBinder<>(this);
	}

	// System method for initializing the service.
	@Override
	public void onCreate()
	{
		super.onCreate();

		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

		// Notification channels were added in Android 8 (oreo). The channel needs to exist before
		// notifications can be posted to it.
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel(
				"audio_cache",
				getString(R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW);
			// Do not show the download notification on the lock screen.
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
		{
			// Start with a blank cache map until a file is provided.
			cacheMap = new AudioCacheMap(mapDeleteListener);
		}

		// The cacheMap field initializer runs before mapStatusListener is assigned, so the status
		// listener can only be attached here. Maps adopted later by setCurrentFile or the loader
		// receiver get both listeners attached at the point of adoption.
		cacheMap.statusListener = mapStatusListener;

		// Register the downloaded broadcast receiver.
		if (downloaderReceiver == null)
		{
			IntentFilter downloadedFilter = new IntentFilter("com.brararex.sholawatremik.sabyanremktahutempe.FileDownloader.broadcast.DOWNLOADED");
			downloadedFilter.addAction("com.brararex.sholawatremik.sabyanremktahutempe.FileDownloader.broadcast.DOWNLOADING");
			downloadedFilter.addAction("com.brararex.sholawatremik.sabyanremktahutempe.FileDownloader.broadcast.PROGRESS");
			downloadedFilter.addAction("com.brararex.sholawatremik.sabyanremktahutempe.FileDownloader.broadcast.CANCELLED");
			downloadedFilter.addAction("com.brararex.sholawatremik.sabyanremktahutempe.FileDownloader.broadcast.ERROR");
			downloadedFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(downloaderReceiver, downloadedFilter);
			}
		}

		// Register the saved broadcast receiver.
		if (saverReceiver == null)
		{
			IntentFilter savedFilter = new IntentFilter("com.brararex.sholawatremik.sabyanremktahutempe.AudioCacheSaver.broadcast.SAVED");
			savedFilter.addAction("com.brararex.sholawatremik.sabyanremktahutempe.AudioCacheSaver.broadcast.CANCELLED");
			savedFilter.addAction("com.brararex.sholawatremik.sabyanremktahutempe.AudioCacheSaver.broadcast.ERROR");
			savedFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				localBroadcastManager.registerReceiver(saverReceiver, savedFilter);
				// Cleared on registration so a new instance does not skip a save of the name a
				// previous instance was saving.
				savingFilename = "";
			}
		}

		// Register the loaded broadcast receiver.
		if (loaderReceiver == null)
		{
			IntentFilter loadedFilter = new IntentFilter("com.brararex.sholawatremik.sabyanremktahutempe.AudioCacheLoader.broadcast.LOADED");
			loadedFilter.addAction("com.brararex.sholawatremik.sabyanremktahutempe.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loadedFilter.addAction("com.brararex.sholawatremik.sabyanremktahutempe.AudioCacheLoader.broadcast.CANCELLED");
			loadedFilter.addAction("com.brararex.sholawatremik.sabyanremktahutempe.AudioCacheLoader.broadcast.ERROR");
			loadedFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(loaderReceiver, loadedFilter);
				loadingFilename = "";
			}
		}

		// Register the updater broadcast receiver.
		if (updaterReceiver == null)
		{
			IntentFilter updateFilter = new IntentFilter("com.brararex.sholawatremik.sabyanremktahutempe.AudioCacheUpdater.broadcast.SAVED");
			updateFilter.addAction("com.brararex.sholawatremik.sabyanremktahutempe.AudioCacheUpdater.broadcast.CANCELLED");
			updateFilter.addAction("com.brararex.sholawatremik.sabyanremktahutempe.AudioCacheUpdater.broadcast.ERROR");
			updateFilter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
			{
				localBroadcastManager.registerReceiver(updaterReceiver, updateFilter);
			}
		}
	}

	@Override
	public void onDestroy()
	{
		// Receivers are unregistered before saveIfChanged runs, so the saver started there reports
		// back to no receiver of this instance.
		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}

		if (loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}

		if (updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Must run before cacheMap is set to null below, because the save hands the current map to
		// startSaving.
		saveIfChanged();

		// cacheMaps is static and keeps this map after the service is gone. Clearing both
		// listeners stops the map from calling back into a destroyed service.
		if (cacheMap != null)
		{
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}

		cacheMap = null;
		super.onDestroy();
	}

	// The service is starting, due to a call to startService()
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Both the intent and its action must be non-null, because switching on a null string
		// throws NullPointerException. Actions not listed below have no effect.
		String action = intent.getAction();

		switch (action)
		{
			case "com.brararex.sholawatremik.sabyanremktahutempe.AudioCache.action.START":
				// Nothing to do; onCreate sets up the service.
				break;

			case "com.brararex.sholawatremik.sabyanremktahutempe.AudioCache.action.SAVE_CACHE":
				String filename = intent.getStringExtra("com.brararex.sholawatremik.sabyanremktahutempe.extra.FILENAME");

				// If no filename is provided, use the presumably loaded cache from the current filename.
				if (filename == null || filename.length() == 0)
				{
					if (currentFilename != null && currentFilename.length() > 0)
					{
						filename = currentFilename;
					}
				}

				// When this is false (the default), the save runs whether or not anything changed.
				// startSaving ignores a filename that is still empty.
				boolean onlyIfChanged = intent.getBooleanExtra("com.brararex.sholawatremik.sabyanremktahutempe.extra.ONLY_IF_CHANGED", false);

				if (!onlyIfChanged || hasChangedSinceSave())
				{
					saveCache(filename);
				}
				break;

			case "com.brararex.sholawatremik.sabyanremktahutempe.AudioCache.action.LOAD_CACHE":
				filename = intent.getStringExtra("com.brararex.sholawatremik.sabyanremktahutempe.extra.FILENAME");

				// If no filename is provided, use the presumably loaded cache from the current filename.
				if (filename == null || filename.length() == 0)
				{
					if (currentFilename != null && currentFilename.length() > 0)
					{
						filename = currentFilename;
					}
				}

				loadFile(filename);
				break;

			// Nothing is done for this action.
			case "com.brararex.sholawatremik.sabyanremktahutempe.AudioCache.action.SET_ITEM":
				break;

			case "com.brararex.sholawatremik.sabyanremktahutempe.AudioCache.action.DOWNLOAD":
				boolean overwrite = intent.getBooleanExtra("com.brararex.sholawatremik.sabyanremktahutempe.extra.OVERWRITE", false);
				boolean autoplay = intent.getBooleanExtra("com.brararex.sholawatremik.sabyanremktahutempe.extra.AUTOPLAY", false);
				PendingIntent autoplayIntent = intent.getParcelableExtra("com.brararex.sholawatremik.sabyanremktahutempe.extra.AUTOPLAY_INTENT");
				startDownload(intent.getStringExtra("com.brararex.sholawatremik.sabyanremktahutempe.extra.FROM_URI"), overwrite, autoplay, autoplayIntent);
				break;

			case "com.brararex.sholawatremik.sabyanremktahutempe.AudioCache.action.DELETE":
				String key = intent.getStringExtra("com.brararex.sholawatremik.sabyanremktahutempe.extra.FROM_URI");
				deleteCached(key);
				break;
		}

		// Do not restart the service if it is killed.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	/**
	 * Returning true makes the system call onRebind, not onBind, when clients bind again.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.brararex.sholawatremik.sabyanremktahutempe.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				// The item loaded and the cache update finished.
				String filename = intent.getStringExtra("com.brararex.sholawatremik.sabyanremktahutempe.extra.FILENAME");

				if (filename != null && filename.length() > 0)
				{
					boolean mergeAndDelete = intent.getBooleanExtra("com.brararex.sholawatremik.sabyanremktahutempe.extra.MERGE_AND_DELETE", false);

					// Merge loads come from ensureLoaded. A plain load is applied only if its name
					// is still the current file, and a LOADED broadcast for any other name changes
					// nothing.
					if (mergeAndDelete)
					{
						boolean success = false;

						// Check if a new cache map should be aggregated with the current cache.
						if (filename != null && filename.length() > 0 && !filename.equals(currentFilename))
						{
							// Retrieve the saved audio cache map if this is a pre-existing file.
							AudioCacheMap newCacheMap = getCacheMap(filename);

							// If the loaded name is the current file or no map was registered
							// under it, success stays false and no LOADED broadcast is sent.
							if (newCacheMap != null)
							{
								// Update replaceable object properties.
								newCacheMap.deleteListener = mapDeleteListener;
								newCacheMap.statusListener = mapStatusListener;

								if (newCacheMap != cacheMap && cacheMap != null)
								{
									newCacheMap.mergeFrom(cacheMap);
								}

								cacheMap = newCacheMap;
								// The merged map now belongs to the current file. It is stored
								// under currentFilename here, and its entry under the loaded name
								// is removed below together with that name's saved file.
								AudioCacheService.putCacheMap(currentFilename, cacheMap);

								// Delete the old merged file.
								File file = AudioCacheService.this.getFileStreamPath(filename);
								// getFileStreamPath resolves the name inside the app's private
								// files directory. The deletion runs in the background, and its
								// result is not checked.
								String filePath = file.getAbsolutePath();

								if (file.exists())
								{
									FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.Callback()
										{
											@Override
											public final void onComplete(boolean success)
											{
												// Nothing to do once the old file is deleted.
											}
										});
									deleteTask.execute(filePath);
								}

								// Mark the old file as not found so it is not loaded again.
								markNotFound(AudioCacheService.this, filename);

								if (cacheMaps != null)
								{
									cacheMaps.remove(filename);
								}

								success = true;
							}
						}

						if (success)
						{
							lastChangeTime = System.currentTimeMillis();
							sendLoaded(filename);
						}
					}
					else if (filename.equals(currentFilename))
					{
						// Switch to the newly loaded map, merging the current entries into it.
						setCurrentFile(filename, true);

						// Reset the pending file if the filename to set this cache to was
						// designated as a pending file to load.
						if (filename.equals(pendingFilename))
						{
							pendingFilename = "";
						}

						// Mark the cache as changed.
						lastChangeTime = System.currentTimeMillis();
						// lastChangeTime is stamped before the broadcast so the adopted map counts
						// as unsaved.
						sendLoaded(filename);
						// Flag the load operation is complete.
						loadingFilename = "";
					}
				}
			}
			else if ("com.brararex.sholawatremik.sabyanremktahutempe.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				// The operation was cancelled.
				String filename = intent.getStringExtra("com.brararex.sholawatremik.sabyanremktahutempe.extra.FILENAME");

				// A cancellation for any load other than the one in flight is ignored.
				if (filename != null && filename.equals(loadingFilename))
				{
					sendCancelled(filename);
					// Flag the load operation is complete.
					loadingFilename = "";
				}
			}
			else if ("com.brararex.sholawatremik.sabyanremktahutempe.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				// No saved cache file was found.
				String filename = intent.getStringExtra("com.brararex.sholawatremik.sabyanremktahutempe.extra.FILENAME");

				// For a merge load, mark the file as not existing to prevent repeated attempts to load it.
				if (intent.getBooleanExtra("com.brararex.sholawatremik.sabyanremktahutempe.extra.MERGE_AND_DELETE", false))
				{
					markNotFound(AudioCacheService.this, filename);
				}
				else if (filename != null && filename.equals(loadingFilename))
				{
					// This error carries an empty FILE extra, with no filename or message.
					sendError();
					// Flag the load operation is complete.
					loadingFilename = "";
				}
			}
			else if ("com.brararex.sholawatremik.sabyanremktahutempe.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				// The operation failed.
				String filename = intent.getStringExtra("com.brararex.sholawatremik.sabyanremktahutempe.extra.FILENAME");

				// Errors of merge loads are not reported.
				if (!intent.getBooleanExtra("com.brararex.sholawatremik.sabyanremktahutempe.extra.MERGE_AND_DELETE", false))
				{
					// Failures of loads other than the one in flight are not reported.
					if (filename != null && filename.equals(loadingFilename))
					{
						sendError();
						// Flag the load operation is complete.
						loadingFilename = "";
					}
				}
			}
		}
	}

	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.brararex.sholawatremik.sabyanremktahutempe.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				// The operation successfully completed.
				String filename = intent.getStringExtra("com.brararex.sholawatremik.sabyanremktahutempe.extra.FILENAME");

				// Only the save this instance started is acknowledged. lastSaveTime is stamped
				// when the broadcast arrives.
				if (filename != null && filename.equals(savingFilename))
				{
					// Touch the last saved time.
					lastSaveTime = System.currentTimeMillis();
					sendSaved(filename);
					savingFilename = "";

					// Load a new file if one was pending.
					if (pendingFilename != null && pendingFilename.length() > 0)
					{
						loadFile(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			else if ("com.brararex.sholawatremik.sabyanremktahutempe.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				// The operation was cancelled.
				String filename = intent.getStringExtra("com.brararex.sholawatremik.sabyanremktahutempe.extra.FILENAME");

				if (filename != null && filename.equals(savingFilename))
				{
					sendCancelled(filename);
					savingFilename = "";

					// Load a new file if one was pending.
					if (pendingFilename != null && pendingFilename.length() > 0)
					{
						loadFile(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			else if ("com.brararex.sholawatremik.sabyanremktahutempe.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				// The operation failed.
				String filename = intent.getStringExtra("com.brararex.sholawatremik.sabyanremktahutempe.extra.FILENAME");

				if (filename != null && filename.equals(savingFilename))
				{
					sendError();
					savingFilename = "";

					// Load a new file if one was pending.
					if (pendingFilename != null && pendingFilename.length() > 0)
					{
						loadFile(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}

	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.brararex.sholawatremik.sabyanremktahutempe.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				// The operation successfully completed.
				String key = intent.getStringExtra("com.brararex.sholawatremik.sabyanremktahutempe.extra.KEY");

				if (key != null && key.length() > 0)
				{
					String path = intent.getStringExtra("com.brararex.sholawatremik.sabyanremktahutempe.extra.PATH");

					// If this item should autoplay, attempt to start it playing.
					if (intent.getBooleanExtra("com.brararex.sholawatremik.sabyanremktahutempe.extra.AUTOPLAY", false))
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.brararex.sholawatremik.sabyanremktahutempe.extra.AUTOPLAY_INTENT");

						if (autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException e)
							{
								// Not much we can do without the intent.
							}
						}
					}

					// Checked before the removal below for the same reason: membership in the
					// pending set decides whether this key counts toward activeDownloads.
					if (isPendingDownload(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);

							// An emptied set is dropped to null; isPendingDownload treats null as
							// empty.
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						sendDownloaded(key, path);

						// If this is the last active download, stop the service from running in the foreground.
						activeDownloads--;

						// The counter can be decremented more often than startDownload incremented
						// it, because a DOWNLOADING broadcast adds a URI to the pending set
						// without incrementing. For example, one started download (count 1) plus
						// one picked up from a DOWNLOADING broadcast gives 0 and then -1 as both
						// finish. Clamping keeps the next startDownload at 1.
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;

							// Save the cache before stopping the service, if it has changed.
							saveIfChanged();

							// Stop updating the notification.
							stopForeground(true);
						}
					}
					else
					{
						sendDownloaded(key, path);
					}
				}
			}
			else if ("com.brararex.sholawatremik.sabyanremktahutempe.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				// The operation was cancelled.
				String key = intent.getStringExtra("com.brararex.sholawatremik.sabyanremktahutempe.extra.KEY");

				if (key != null && key.length() > 0)
				{
					if (isPendingDownload(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);

							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						// If this is the last active download, stop the service from running in the foreground.
						activeDownloads--;

						if (activeDownloads <= 0)
						{
							activeDownloads = 0;

							// Save the cache before stopping the service, if it has changed.
							saveIfChanged();

							// Stop updating the notification.
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.brararex.sholawatremik.sabyanremktahutempe.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				// The operation failed.
				String key = intent.getStringExtra("com.brararex.sholawatremik.sabyanremktahutempe.extra.KEY");

				if (key != null && key.length() > 0)
				{
					if (isPendingDownload(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);

							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						// If this is the last active download, stop the service from running in the foreground.
						activeDownloads--;

						if (activeDownloads <= 0)
						{
							activeDownloads = 0;

							// Save the cache before stopping the service, if it has changed.
							saveIfChanged();

							// Stop updating the notification.
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String downloadCacheFilename = intent.getStringExtra("com.brararex.sholawatremik.sabyanremktahutempe.extra.AUDIO_CACHE_FILENAME");
			// True when the download was started for the cache file that is current now.
			boolean isForCurrentFile = (downloadCacheFilename != null && downloadCacheFilename.equals(currentFilename));

			if ("com.brararex.sholawatremik.sabyanremktahutempe.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				// Item is beginning the download.
				String uri = intent.getStringExtra("com.brararex.sholawatremik.sabyanremktahutempe.extra.FROM_URI");

				if (uri != null && uri.length() > 0)
				{
					// Only update if the item is currently tracked in the running map.
					if (isForCurrentFile || cacheMap.isTracked(uri))
					{
						String filePath = intent.getStringExtra("com.brararex.sholawatremik.sabyanremktahutempe.extra.TO_PATH");
						cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADING);
						// Marks the URI pending without incrementing activeDownloads, so its
						// terminal broadcast can push the counter below zero.
						addPendingDownload(uri);
						sendDownloading(uri, filePath);
					}
				}
			}

			if ("com.brararex.sholawatremik.sabyanremktahutempe.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				// The operation successfully completed.
				String uri = intent.getStringExtra("com.brararex.sholawatremik.sabyanremktahutempe.extra.FROM_URI");

				if (uri != null && uri.length() > 0)
				{
					// Only update if the item is currently tracked in the running map.
					if (isForCurrentFile || cacheMap.isTracked(uri))
					{
						String filePath = intent.getStringExtra("com.brararex.sholawatremik.sabyanremktahutempe.extra.TO_PATH");
						cacheMap.setReady(uri, true);
						cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADED);

						if (intent.getBooleanExtra("com.brararex.sholawatremik.sabyanremktahutempe.extra.AUTOPLAY", false))
						{
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.brararex.sholawatremik.sabyanremktahutempe.extra.AUTOPLAY_INTENT");

							if (autoplayIntent != null)
							{
								try
								{
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException e)
								{
									// Not much we can do without the intent.
								}
							}
						}

						// Evaluated before pendingDownloads.remove below, because once the URI is
						// removed isPendingDownload reports false and this download would never be
						// subtracted from activeDownloads.
						boolean decrementActive = (isForCurrentFile || isPendingDownload(uri));

						if (pendingDownloads != null)
						{
							pendingDownloads.remove(uri);

							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						sendDownloaded(uri, filePath);

						if (decrementActive)
						{
							// If this is the last active download, stop the service from running in the foreground.
							activeDownloads--;

							if (activeDownloads <= 0)
							{
								activeDownloads = 0;

								// Save the cache before stopping the service, if it has changed.
								saveIfChanged();

								// Stop updating the notification.
								stopForeground(true);
							}
						}
					}

					// This runs even when the block above has already updated the current map for
					// a tracked URI.
					if (!isForCurrentFile)
					{
						String path = intent.getStringExtra("com.brararex.sholawatremik.sabyanremktahutempe.extra.TO_PATH");

						// The download belongs to another cache file; let the updater record the path there.
						if (downloadCacheFilename != null && !downloadCacheFilename.isEmpty())
						{
							if (uri != null && !uri.isEmpty())
							{
								if (path != null && !path.isEmpty())
								{
									// Extras from the downloader are copied first and the three
									// named extras are put afterwards, so those three replace any
									// copied values with the same names.
									Intent updateIntent = new Intent("com.brararex.sholawatremik.sabyanremktahutempe.AudioCacheUpdater.action.SET_DOWNLOADED", null,
										getApplicationContext(), AudioCacheUpdater.class);
									if (intent != null) {
										// Copy all extras from the received intent.
										updateIntent.putExtras(intent.getExtras());
									}
									// Overwrite any extras that are needed.
									updateIntent.putExtra("com.brararex.sholawatremik.sabyanremktahutempe.extra.AUDIO_CACHE_FILENAME", downloadCacheFilename);
									updateIntent.putExtra("com.brararex.sholawatremik.sabyanremktahutempe.extra.KEY", uri);
									updateIntent.putExtra("com.brararex.sholawatremik.sabyanremktahutempe.extra.PATH", path);
									// On Android 8 and later, AudioCacheUpdater has to call
									// startForeground shortly after it starts.
									android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
								}
							}
						}
					}
				}
			}
			else if ("com.brararex.sholawatremik.sabyanremktahutempe.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				// The operation has made progress.
				String uri = intent.getStringExtra("com.brararex.sholawatremik.sabyanremktahutempe.extra.FROM_URI");

				// Only update if the item is currently tracked in the running map.
				if (uri != null && uri.length() > 0 && (isForCurrentFile || cacheMap.isTracked(uri)))
				{
					long bytesRead = intent.getLongExtra("com.brararex.sholawatremik.sabyanremktahutempe.extra.PROGRESS_BYTES", 0);
					long bytesTotal = intent.getLongExtra("com.brararex.sholawatremik.sabyanremktahutempe.extra.TOTAL_BYTES", 0);
					String filePath = intent.getStringExtra("com.brararex.sholawatremik.sabyanremktahutempe.extra.TO_PATH");
					String filename = "";

					// Show only the name part of the path, split at forward or back slashes.
					if (filePath != null)
					{
						filename = filePath;
						// The backslash is searched only when there is no forward slash.
						// "/sdcard/x/a.mp3" gives "a.mp3", "C:\x\a.mp3" gives "a.mp3", and a path
						// with no slash is used whole.
						int slash = filePath.lastIndexOf('/');

						if (slash < 0)
						{
							slash = filePath.lastIndexOf('\\');
						}

						if (slash >= 0)
						{
							filename = filePath.substring(slash + 1);
						}
					}

					// Modify the existing notification so the provided information is updated.
					NotificationCompat.Builder builder = getNotificationBuilder();
					// setProgress takes ints, so the byte counts are narrowed. When TOTAL_BYTES is
					// missing, both values are 0, and a maximum of 0 with indeterminate false
					// shows no progress bar.
					Notification notification = builder.setContentText(filename).setProgress((int)bytesTotal, (int)bytesRead, false).build();
					// This uses the same id as the foreground notification posted by
					// startDownload, so it replaces that notification.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if ("com.brararex.sholawatremik.sabyanremktahutempe.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				// The operation was cancelled.
				String uri = intent.getStringExtra("com.brararex.sholawatremik.sabyanremktahutempe.extra.FROM_URI");

				// Only update if the item is currently tracked in the cache.
				if (uri != null && uri.length() > 0 && (isForCurrentFile || cacheMap.isTracked(uri)))
				{
					cacheMap.setStatus(uri, CacheItem.Status.CANCELLED);

					if (isForCurrentFile || isPendingDownload(uri))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(uri);

							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						// If this is the last active download, stop the service from running in the foreground.
						activeDownloads--;

						if (activeDownloads <= 0)
						{
							activeDownloads = 0;

							// Save the cache before stopping the service, if it has changed.
							saveIfChanged();

							// Stop updating the notification.
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.brararex.sholawatremik.sabyanremktahutempe.FileDownloader.broadcast.ERROR".equals(action))
			{
				// The operation failed.
				String uri = intent.getStringExtra("com.brararex.sholawatremik.sabyanremktahutempe.extra.FROM_URI");

				// Only update if the item is currently tracked in the cache.
				if (uri != null && uri.length() > 0 && (isForCurrentFile || cacheMap.isTracked(uri)))
				{
					cacheMap.setStatus(uri, CacheItem.Status.ERROR);
					String message = intent.getStringExtra("com.brararex.sholawatremik.sabyanremktahutempe.extra.ERROR_MESSAGE");

					if (message != null && message.length() > 0)
					{
						sendError(uri, message);
					}
					else
					{
						AudioCacheService.this.sendError();
					}

					if (isForCurrentFile || isPendingDownload(uri))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(uri);

							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						// If this is the last active download, stop the service from running in the foreground.
						activeDownloads--;

						if (activeDownloads <= 0)
						{
							activeDownloads = 0;

							// Save the cache before stopping the service, if it has changed.
							saveIfChanged();

							// Stop updating the notification.
							stopForeground(true);
						}
					}
				}
			}
		}
	}
}
