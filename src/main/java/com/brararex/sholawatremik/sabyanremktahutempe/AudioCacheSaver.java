/*
 * Writes the registered map to disk on IntentService's worker thread, one request at a time, while
 * a foreground notification is up. Each start calls startForeground, and each handled request
 * calls stopForeground(true) before its broadcast. Any request that doesn't save, whether because
 * no map is registered or because the write fails, is reported ERROR.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the audio cache map registered under FILENAME (AudioCacheService.getCacheMap) to the
 * app's private file of that name and broadcasts SAVED, CANCELLED or ERROR with FILENAME. It is
 * started with startForegroundService, so it runs in the foreground while it works.
 */
public class AudioCacheSaver extends IntentService
{
	private static final String BROADCAST_PREFIX = "com.brararex.sholawatremik.sabyanremktahutempe.AudioCacheSaver.broadcast.";
	private static final String EXTRA_FILENAME = "com.brararex.sholawatremik.sabyanremktahutempe.extra.FILENAME";

	/**
	 * Set on the main thread when the service is stopped, so a save not yet written is dropped and
	 * reported CANCELLED.
	 */
	private volatile boolean cancelled;

	public AudioCacheSaver()
	{
		super(AudioCacheSaver.class.getSimpleName());
	}

	/**
	 * The notification of a foreground save, on the "audio_cache" channel AudioCacheService
	 * creates.
	 */
	static Notification savingNotification(Context context)
	{
		// Shared with AudioCacheUpdater, which shows it under its own notification id.
		return new NotificationCompat.Builder(context, "audio_cache")
			.setContentTitle(context.getString(R.string.status_saving))
			.setCategory(NotificationCompat.CATEGORY_SERVICE)
			.setSmallIcon(android.R.drawable.stat_notify_sync)
			.setOnlyAlertOnce(true)
			.setShowWhen(false)
			.build();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// startForegroundService requires startForeground soon after each start.
		startForeground(R.id.audio_save_notification, savingNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
		String result = "ERROR";

		// Checked before the write; a stop during the write itself does not cancel it.
		if (cancelled)
		{
			result = "CANCELLED";
		}
		else if (cacheMap != null)
		{
			try
			{
				cacheMap.save(this, filename);
				result = "SAVED";
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		// Removes the notification as well as leaving the foreground.
		stopForeground(true);

		Intent broadcast = new Intent(BROADCAST_PREFIX + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		// Only the filename is sent back, so receivers match a reply to its request by it.
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	public void onDestroy()
	{
		cancelled = true;
		super.onDestroy();
	}
}
