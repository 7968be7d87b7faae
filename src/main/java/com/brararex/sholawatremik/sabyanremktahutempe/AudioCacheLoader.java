/*
 * Runs on IntentService's worker thread, one request at a time. A loaded map reaches
 * AudioCacheService through its static putCacheMap rather than a binding. Receivers tell replies
 * apart by the result at the end of the action and by the echoed filename. The merge flag is
 * passed through untouched for the receiver to act on.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the audio cache map saved in the app's private file named by FILENAME, registers it with
 * AudioCacheService.putCacheMap under that name and broadcasts LOADED, FILE_NOT_FOUND, CANCELLED
 * or ERROR, echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
	private static final String BROADCAST_PREFIX = "com.brararex.sholawatremik.sabyanremktahutempe.AudioCacheLoader.broadcast.";
	private static final String EXTRA_FILENAME = "com.brararex.sholawatremik.sabyanremktahutempe.extra.FILENAME";
	private static final String EXTRA_MERGE_AND_DELETE = "com.brararex.sholawatremik.sabyanremktahutempe.extra.MERGE_AND_DELETE";

	/**
	 * Set on the main thread when the service is stopped, so a load still running registers
	 * nothing and reports CANCELLED.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader()
	{
		super(AudioCacheLoader.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		String result;

		try
		{
			AudioCacheMap cacheMap = AudioCacheMap.load(this, filename);

			// Checked after the read, so a map read while the service was being stopped is
			// discarded instead of registered.
			if (cancelled)
			{
				result = "CANCELLED";
			}
			else
			{
				AudioCacheService.putCacheMap(filename, cacheMap);
				result = "LOADED";
			}
		}
		catch (FileNotFoundException e)
		{
			// Must be caught before IOException, of which it is a subclass; a page with no saved
			// cache gets this reply, not ERROR.
			result = "FILE_NOT_FOUND";
		}
		catch (IOException e)
		{
			e.printStackTrace();
			result = "ERROR";
		}

		Intent broadcast = new Intent(BROADCAST_PREFIX + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	public void onDestroy()
	{
		cancelled = true;
		super.onDestroy();
	}
}
