/*
 * Each test creates one Host; its constructor creates the cache service and registers it for
 * bindService before any page is launched. launch keeps activity controllers in a stack, so back()
 * and close() can pause, stop and destroy them in order. await is the single loop that drives both
 * started services and the main looper. Started intents are routed by component: AudioService
 * intents are recorded, AudioCacheService intents go to the one instance created here, and any
 * other service gets one controller on its first start that later starts reuse.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the Android host's part under Robolectric: runs the services that the app starts, binds
 * the audio cache service and delivers what is posted to the main thread. The player's start
 * intents are kept in played instead of being run. close() ends what it started, so that no
 * receiver outlives its test in the shared LocalBroadcastManager.
 */
final class Host
{
	final Application app = RuntimeEnvironment.getApplication();
	final List<Intent> played = new ArrayList<>();
	/**
	 * The one instance reached by every bind and every started cache intent, so download state is
	 * shared across all pages of a test.
	 */
	final AudioCacheService cacheService;
	private final ServiceController<AudioCacheService> cacheController;
	private final List<ActivityController<?>> pages = new ArrayList<>();
	/** A started service keeps its instance, as on Android, until close(). */
	private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
	/**
	 * Increased for every start delivered, so each onStartCommand call gets a new id.
	 */
	private int startId;

	Host()
	{
		cacheController = Robolectric.buildService(AudioCacheService.class).create();
		cacheService = cacheController.get();
		// Every bindService for AudioCacheService in this app receives this instance's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(
			new ComponentName(app, AudioCacheService.class), cacheService.onBind(new Intent()));
	}

	/**
	 * Launches the page (e.g. "Audio306492") in front of the others and waits until it shows its
	 * saved playlist.
	 */
	@SuppressWarnings("unchecked")
	AudioActivity launch(String page) throws Exception
	{
		if (!pages.isEmpty())
		{
			// The page in front is paused and stopped before the new one starts, as when one
			// activity covers another.
			pages.get(pages.size() - 1).pause().stop();
		}
		ActivityController<? extends AudioActivity> controller = Robolectric.buildActivity(
			(Class<? extends AudioActivity>)Class.forName(Host.class.getPackage().getName() + "." + page)).setup();
		pages.add(controller);
		ListView list = controller.get().findViewById(R.id.track_list);
		// Returns only once the list has rows and the page's playlist file exists.
		await(() -> list.getCount() > 0 && app.getFileStreamPath(page + ".playlist").exists());
		return controller.get();
	}

	/**
	 * Back: the page in front is closed and the one behind it comes to the front again.
	 */
	void back()
	{
		// Needs a page behind the front one to bring back; the removed page is fully destroyed.
		pages.remove(pages.size() - 1).pause().stop().destroy();
		pages.get(pages.size() - 1).restart().resume();
	}

	void close()
	{
		if (!pages.isEmpty())
		{
			// Only the front page is still resumed; the ones behind were stopped when covered, so
			// they only need destroying.
			pages.get(pages.size() - 1).pause().stop();
		}
		for (ActivityController<?> page : pages)
		{
			page.destroy();
		}
		for (ServiceController<?> service : services.values())
		{
			service.destroy();
		}
		// Destroyed after the pages and the other services.
		cacheController.destroy();
	}

	/**
	 * Runs started services and the main looper until the condition holds.
	 */
	void await(BooleanSupplier condition) throws Exception
	{
		// Ten-second limit; the condition is checked first, so one that already holds returns at
		// once.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			runStartedServices();
			shadowOf(Looper.getMainLooper()).idle();
			// The short sleep lets worker threads, such as downloads, make progress between
			// rounds.
			Thread.sleep(5);
		}
	}

	@SuppressWarnings("unchecked")
	void runStartedServices() throws ClassNotFoundException
	{
		Intent intent;
		// Drains the queue of started intents, including any started by a service run earlier in
		// the same loop.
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
				// Creates the service on its first start, then feeds every later intent to the
				// same instance.
				services.computeIfAbsent(service, cls -> Robolectric.buildService((Class<? extends Service>)cls).create())
					.withIntent(intent).startCommand(0, ++startId);
			}
		}
	}
}
