/*
 * Records a finished download on IntentService's worker thread while a foreground notification is
 * up. A map AudioCacheService has registered under the filename is changed in place, so whoever
 * holds it sees the update. Otherwise the saved file is read, or an empty map is begun when there
 * is none, and it is changed and written back without being registered. Any other action, or a
 * failed read or write, is reported ERROR.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download (KEY downloaded to PATH) in the cache file named by
 * AUDIO_CACHE_FILENAME, which need not be the current one: in its registered map, or else in the
 * map read from its file, and saves that file. It broadcasts SAVED, CANCELLED or ERROR with the
 * request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT, ...). It is started with
 * startForegroundService, so it runs in the foreground while it works.
 */
public class AudioCacheUpdater extends IntentService
{
	private static final String ACTION_SET_DOWNLOADED = "com.brararex.sholawatremik.sabyanremktahutempe.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String BROADCAST_PREFIX = "com.brararex.sholawatremik.sabyanremktahutempe.AudioCacheUpdater.broadcast.";
	private static final String EXTRA_PREFIX = "com.brararex.sholawatremik.sabyanremktahutempe.extra.";

	/**
	 * Set on the main thread when the service is stopped, so an update not yet made is dropped and
	 * reported CANCELLED.
	 */
	private volatile boolean cancelled;

	public AudioCacheUpdater()
	{
		super(AudioCacheUpdater.class.getSimpleName());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// startForegroundService requires startForeground soon after each start.
		startForeground(R.id.audio_update_notification, AudioCacheSaver.savingNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String result = "ERROR";

		if (cancelled)
		{
			result = "CANCELLED";
		}
		else if (ACTION_SET_DOWNLOADED.equals(intent.getAction()))
		{
			String filename = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
			String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");

			try
			{
				AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);

				if (cacheMap == null)
				{
					try
					{
						cacheMap = AudioCacheMap.load(this, filename);
					}
					catch (FileNotFoundException e)
					{
						// No delete listener, so a file that setPath replaces here is deleted
						// without anyone being told.
						cacheMap = new AudioCacheMap(null);
					}
				}

				// Path first, so an older file of the key at another path is deleted; ready and
				// DOWNLOADED follow, and setStatus also tells the map's status listener.
				cacheMap.setPath(key, intent.getStringExtra(EXTRA_PREFIX + "PATH"));
				cacheMap.setReady(key, true);
				cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
				cacheMap.save(this, filename);
				result = "SAVED";
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		stopForeground(true);

		Intent broadcast = new Intent(BROADCAST_PREFIX + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Every extra of the request is copied, so the receiver gets back whatever it needs to act
		// on, such as the autoplay intent.
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	public void onDestroy()
	{
		cancelled = true;
		super.onDestroy();
	}
}
