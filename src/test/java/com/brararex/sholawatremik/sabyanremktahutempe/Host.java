package com.brararex.sholawatremik.sabyanremktahutempe;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the Android host's part under Robolectric: runs the services that the app starts, binds
 * the audio cache service and delivers what is posted to the main thread. The player's start
 * intents are kept in played instead of being run.
 */
final class Host
{
	final Application app = RuntimeEnvironment.getApplication();
	final List<Intent> played = new ArrayList<>();
	final AudioCacheService cacheService;
	private int startId;

	Host()
	{
		cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
			new ComponentName(app, AudioCacheService.class), cacheService.onBind(new Intent()));
	}

	/**
	 * Runs started services and the main looper until the condition holds.
	 */
	void await(BooleanSupplier condition) throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			runStartedServices();
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}

	@SuppressWarnings("unchecked")
	void runStartedServices() throws ClassNotFoundException
	{
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			Class<?> service = Class.forName(intent.getComponent().getClassName());
			if (service == AudioService.class)
			{
				played.add(intent);
			}
			else if (service == AudioCacheService.class)
			{
				// Robolectric lists a bind among the started services; only a start has an action.
				if (intent.getAction() != null)
				{
					cacheService.onStartCommand(intent, 0, ++startId);
				}
			}
			else
			{
				Robolectric.buildService((Class<? extends Service>)service, intent).create().startCommand(0, ++startId);
			}
		}
	}
}
