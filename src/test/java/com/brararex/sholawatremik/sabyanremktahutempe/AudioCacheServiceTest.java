/*
 * Drives AudioCacheService under Robolectric, either through the AudioCacheController that its
 * binder returns or through start intents carrying its actions. Robolectric only records the
 * services the app starts, so startedIntent drains them into a list and run builds each requested
 * service with its intent by hand. Local broadcasts of the AudioCache actions collect in received:
 * await takes matching ones out, and statuses reads them without removing any. waitFor idles the
 * main looper between checks, so posted callbacks and broadcasts are delivered. The tests depend
 * on TrackServer's gate holding back /slow/ paths until countDown is called.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs each audio cache job through AudioCacheService as Android runs it: bound, or started with
 * its actions. The services it starts are run with the intents it started them with, and tracks
 * come from this test's own HTTP server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * EXTRA and CACHE are built from this package name, and the actions and extras of the services
	 * under test use the same prefixes.
	 */
	static final String PACKAGE = "com.brararex.sholawatremik.sabyanremktahutempe";
	static final String EXTRA = PACKAGE + ".extra.";
	static final String CACHE = PACKAGE + ".AudioCache.";
	private Application context;
	/**
	 * The JVM's own value, kept so that tearDown can restore it for later tests.
	 */
	private String tmpdir;
	private TrackServer server;
	/**
	 * Every AudioCache broadcast since setUp, in the order it arrived.
	 */
	private final List<Intent> received = new ArrayList<>();
	/**
	 * Intents already drained from Robolectric's queue but not yet claimed. They are kept because
	 * getNextStartedService removes each intent, and intents for other classes must not be lost.
	 */
	private final List<Intent> started = new ArrayList<>();
	/**
	 * Every service built here, destroyed in tearDown. A test that destroys a service itself
	 * removes that service first, so it is not destroyed twice.
	 */
	private final List<ServiceController<?>> controllers = new ArrayList<>();
	private ServiceController<AudioCacheService> service;
	private AudioCacheController cache;
	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			received.add(intent);
		}
	};

	@Before
	public void setUp() throws IOException
	{
		context = RuntimeEnvironment.getApplication();
		// Android points java.io.tmpdir at the app's cache directory when it starts the app.
		tmpdir = System.getProperty("java.io.tmpdir");
		System.setProperty("java.io.tmpdir", context.getCacheDir().getPath());
		server = new TrackServer();
		IntentFilter filter = new IntentFilter();
		for (String name : Arrays.asList("DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED", "CANCELLED", "STATUS_CHANGE"))
		{
			filter.addAction(CACHE + "broadcast." + name);
		}
		// A broadcast that carries CATEGORY_DEFAULT matches only a filter that lists that
		// category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
		startCacheService();
	}

	@After
	public void tearDown()
	{
		for (ServiceController<?> controller : controllers)
		{
			controller.destroy();
		}
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
		server.close();
		// Restored last, after all services are destroyed, so nothing still running sees the JVM's
		// own directory.
		System.setProperty("java.io.tmpdir", tmpdir);
	}

	private String url(String path)
	{
		return server.url(path);
	}

	private void startCacheService()
	{
		service = Robolectric.buildService(AudioCacheService.class).create();
		controllers.add(service);
		// The binder is a ServiceBinder, and its service is the controller that the tests call
		// directly.
		cache = (AudioCacheController)((ServiceBinder<?>)service.get().onBind(new Intent(context, AudioCacheService.class))).getService();
	}

	private void startCommand(String action, String extra, String value)
	{
		// Every command uses startId 1, so these commands never simulate a later start.
		service.withIntent(new Intent(CACHE + "action." + action, null, context, AudioCacheService.class).putExtra(EXTRA + extra, value)).startCommand(0, 1);
	}

	private ShadowNotificationManager notifications()
	{
		return shadowOf((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** Takes the first intent the app has started the class with since the last take, or null. */
	private Intent startedIntent(Class<?> cls)
	{
		// The whole queue is drained first, so an intent for another class waits in started rather
		// than being dropped.
		for (Intent intent; (intent = shadowOf(context).getNextStartedService()) != null; )
		{
			started.add(intent);
		}
		// The oldest matching intent wins, so requests are run in the order the app made them.
		for (Iterator<Intent> it = started.iterator(); it.hasNext(); )
		{
			Intent intent = it.next();
			if (cls.getName().equals(intent.getComponent().getClassName()))
			{
				it.remove();
				return intent;
			}
		}
		return null;
	}

	/** Runs the main looper until the condition holds. */
	private void waitFor(String what, BooleanSupplier condition) throws InterruptedException
	{
		// The deadline is ten seconds; the failure message lists what did arrive.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
			{
				fail("timed out waiting for " + what + "; received " + received);
			}
			// Runs work posted to the main thread, such as LocalBroadcastManager deliveries and
			// FileDeleteTask callbacks. The sleep gives other threads time to progress.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}

	/** Waits for the app to start the service class, then runs it with that intent. */
	private <T extends Service> ServiceController<T> run(Class<T> cls) throws InterruptedException
	{
		// The one-element array lets the lambda hand the intent it found back to this method.
		Intent[] intent = new Intent[1];
		waitFor(cls.getSimpleName() + " to be started", () -> (intent[0] = startedIntent(cls)) != null);
		// The service is created and started with the intent the app used, as Android would
		// deliver it.
		ServiceController<T> controller = Robolectric.buildService(cls, intent[0]).create().startCommand(0, 1);
		controllers.add(controller);
		return controller;
	}

	/** Waits for the named AudioCache broadcast and takes it. */
	private Intent await(String name) throws InterruptedException
	{
		// A one-element array carries the found intent out of the lambda.
		Intent[] found = new Intent[1];
		waitFor(name, () ->
		{
			for (Intent intent : received)
			{
				if (intent.getAction().equals(CACHE + "broadcast." + name))
				{
					// Removing from received inside the for-each works only because the lambda
					// returns straight after.
					received.remove(intent);
					found[0] = intent;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/** The statuses broadcast for the key so far, in order. */
	private List<String> statuses(String key)
	{
		// Earlier awaits do not remove STATUS_CHANGE broadcasts, so the list holds every status
		// from the start.
		List<String> statuses = new ArrayList<>();
		for (Intent intent : received)
		{
			if (intent.getAction().equals(CACHE + "broadcast.STATUS_CHANGE") && key.equals(intent.getStringExtra(EXTRA + "FILE")))
			{
				statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
			}
		}
		return statuses;
	}

	private PendingIntent playIntent()
	{
		// Carries no extras; the tests check only that the cache starts AudioService with it.
		return PendingIntent.getService(context, 0, new Intent(context, AudioService.class), PendingIntent.FLAG_IMMUTABLE);
	}

	/** Downloads a track of the test server through the bound service and returns its URI. */
	private String download(String path) throws InterruptedException
	{
		// With both flags false, the downloader is expected to be started.
		String uri = url(path);
		assertTrue(cache.startDownload(uri, false, false, null));
		run(FileDownloader.class);
		await("DOWNLOADED");
		return uri;
	}

	@Test
	public void downloadsATrackInTheForegroundAndAutoplaysIt() throws Exception
	{
		String uri = url("/slow/track.mp3");
		// The service is started with DOWNLOAD rather than bound, and with the autoplay extras.
		service.withIntent(new Intent(CACHE + "action.DOWNLOAD", null, context, AudioCacheService.class)
			.putExtra(EXTRA + "FROM_URI", uri)
			.putExtra(EXTRA + "AUTOPLAY", true)
			.putExtra(EXTRA + "AUTOPLAY_INTENT", playIntent())).startCommand(0, 1);
		// The foreground notification is up as soon as the command is handled, before any
		// downloader runs.
		assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
		run(FileDownloader.class);

		Intent downloading = await("DOWNLOADING");
		File file = new File(cache.getLocalPath(uri));
		assertEquals(file.getPath(), downloading.getStringExtra(EXTRA + "TO_PATH"));
		// Progress is seen while the slow path is still held at its gate.
		waitFor("progress", () ->
		{
			Notification notification = notifications().getNotification(R.id.audio_download_notification);
			return notification != null && notification.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
		});
		Notification progress = notifications().getNotification(R.id.audio_download_notification);
		// The server sends a length, so the notification's maximum is the track's byte count.
		assertEquals(TrackServer.TRACK.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		// The test expects at most 1000 bytes before the gate opens, which shows the notification
		// was caught mid-download.
		assertTrue(progress.extras.getInt(Notification.EXTRA_PROGRESS) <= 1000);
		assertEquals(file.getName(), progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(CacheItem.Status.DOWNLOADING, cache.getCacheItem(uri).status);

		// Opening the gate lets the slow path send the rest of the track.
		server.gate.countDown();
		assertEquals(uri, await("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
		assertArrayEquals(TrackServer.TRACK, Files.readAllBytes(file.toPath()));
		// The cache reports each step of the download as a status change, in this order.
		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
		assertTrue(cache.isDownloaded(uri));
		// The cache asks for audio types through ACCEPT_HEADER.
		assertEquals("audio/*", server.accept);
		assertTrue(shadowOf(service.get()).isForegroundStopped());
		assertNull(notifications().getNotification(R.id.audio_download_notification));
		// Autoplay is expected to send the given PendingIntent once the file is saved.
		assertNotNull("autoplay intent sent", startedIntent(AudioService.class));
	}

	@Test
	public void aCachedTrackIsNotFetchedAgainUnlessOverwritten() throws Exception
	{
		String uri = download("/cached.mp3");
		File file = new File(cache.getLocalPath(uri));
		// Asking again without overwrite finds the file and answers at once: the status stays
		// READY, no downloader starts and no notification is posted.
		assertTrue(cache.startDownload(uri, false, false, null));
		assertEquals(file.getPath(), await("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
		assertEquals(CacheItem.Status.READY, cache.getCacheItem(uri).status);
		assertNull(startedIntent(FileDownloader.class));
		assertEquals(0, notifications().size());

		// The file's content is replaced, so the refetch can be seen in the bytes.
		Files.write(file.toPath(), "stale".getBytes());
		// Passing true as the second argument fetches the track again and replaces the file.
		assertTrue(cache.startDownload(uri, true, false, null));
		run(FileDownloader.class);
		await("DOWNLOADED");
		assertArrayEquals(TrackServer.TRACK, Files.readAllBytes(file.toPath()));
		assertTrue(shadowOf(service.get()).isForegroundStopped());
	}

	@Test
	public void cancelsARunningOrQueuedDownload() throws Exception
	{
		String running = url("/slow/cancelled.mp3");
		String queued = url("/queued.mp3");
		assertTrue(cache.queueDownload(running));
		ServiceController<FileDownloader> downloader = run(FileDownloader.class);
		// The running request is blocked on the slow path when the queued one is added and both
		// are cancelled.
		waitFor("DOWNLOADING", () -> cache.getCacheItem(running).status == CacheItem.Status.DOWNLOADING);
		assertTrue(cache.queueDownload(queued));
		cache.cancelDownload(running);
		cache.cancelDownload(queued);
		// Three intents were started after the first: the queued request and the two cancels. All
		// three are delivered to the live downloader with start ids 2 to 4, so each cancel reaches
		// onStartCommand while the first download still runs.
		for (int startId = 2; startId <= 4; startId++)
		{
			downloader.withIntent(startedIntent(FileDownloader.class)).startCommand(0, startId);
		}
		// The released download reads its next chunk, sees the cancel and stops. The queued
		// request is then found cancelled before it connects.
		server.gate.countDown();
		waitFor("CANCELLED", () -> cache.getCacheItem(queued).status == CacheItem.Status.CANCELLED);
		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "CANCELLED"), statuses(running));
		// The queued track never reaches DOWNLOADING.
		assertEquals(Arrays.asList("QUEUED", "CANCELLED"), statuses(queued));
		assertFalse(new File(cache.getLocalPath(running)).exists());
		// Neither the target nor the .part file of the cancelled download remains.
		assertFalse(new File(cache.getLocalPath(running) + ".part").exists());
		assertFalse(new File(cache.getLocalPath(queued)).exists());
		assertTrue(shadowOf(service.get()).isForegroundStopped());
	}

	@Test
	public void aFailedDownloadIsAnErrorAndAnHtmlPageIsRefused() throws Exception
	{
		String missing = url("/missing.mp3");
		assertTrue(cache.queueDownload(missing));
		run(FileDownloader.class);
		Intent notFound = await("ERROR");
		// The message is built from the HTTP status code and the reason phrase.
		assertEquals("HTTP 404 Not Found", notFound.getStringExtra(EXTRA + "ERROR_MESSAGE"));
		// The cache's ERROR broadcast names the track by URI in FILE.
		assertEquals(missing, notFound.getStringExtra(EXTRA + "FILE"));
		assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(missing).status);

		String page = url("/page.html");
		assertTrue(cache.queueDownload(page));
		run(FileDownloader.class);
		// text/html is one of the refused types that the cache passes in UNACCEPTABLE_MIME_TYPES.
		assertEquals("Unacceptable content type text/html", await("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
		assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(page).status);
		// A refused response leaves no file, because the .part file is deleted and never renamed.
		assertFalse(new File(cache.getLocalPath(page)).exists());
		assertFalse(cache.isDownloaded(page));
		assertTrue(shadowOf(service.get()).isForegroundStopped());
	}

	@Test
	public void deletesACachedFileAndClearsTheEntryOfAMissingOne() throws Exception
	{
		String uri = download("/deleted.mp3");
		File file = new File(cache.getLocalPath(uri));
		// Deletion through a start intent reports the removed path in TO_PATH.
		startCommand("DELETE", "FROM_URI", uri);
		assertEquals(file.getPath(), await("DELETED").getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(file.exists());
		assertFalse(cache.isDownloaded(uri));
		// Deleting returns the entry to READY, and isDownloaded turns false.
		assertEquals(CacheItem.Status.READY, cache.getCacheItem(uri).status);

		String gone = download("/gone.mp3");
		// The file is removed behind the cache's back; deleteCached still succeeds and clears the
		// entry.
		assertTrue(new File(cache.getLocalPath(gone)).delete());
		assertTrue(cache.deleteCached(gone));
		assertFalse(cache.isDownloaded(gone));
		assertEquals(CacheItem.Status.READY, cache.getCacheItem(gone).status);

		String closed = download("/closed.mp3");
		File closedFile = new File(cache.getLocalPath(closed));
		assertTrue(cache.deleteCached(closed));
		// The service is destroyed right after deleteCached. The deletion still completes and its
		// DELETED broadcast still arrives.
		service.destroy();
		// Removed from the list so that tearDown does not destroy the service a second time.
		controllers.remove(service);
		assertEquals(closedFile.getPath(), await("DELETED").getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(closedFile.exists());
	}

	@Test
	public void savesTheCacheAndLoadsItBackInANewService() throws Exception
	{
		String filename = "saved.cache";
		String uri = url("/saved.mp3");
		cache.setCurrentFilename(filename);
		// Setting a file name starts a loader; its intent is taken here and not run.
		assertNotNull(startedIntent(AudioCacheLoader.class));
		cache.setStatus(uri, CacheItem.Status.DOWNLOADED);
		cache.setReady(uri, true);
		cache.setProgress(uri, 100);
		// An empty FILENAME saves the current file, as the SAVED broadcast naming saved.cache
		// shows.
		startCommand("SAVE_CACHE", "FILENAME", "");
		ServiceController<AudioCacheSaver> saver = run(AudioCacheSaver.class);
		assertEquals(filename, await("SAVED").getStringExtra(EXTRA + "FILENAME"));
		// The saver runs in the foreground under its own notification id and leaves the foreground
		// when it is done.
		assertEquals(R.id.audio_save_notification, shadowOf(saver.get()).getLastForegroundNotificationId());
		assertTrue(shadowOf(saver.get()).isForegroundStopped());

		// A new process starts with no cache maps in memory.
		service.destroy();
		controllers.remove(service);
		// Clears the static in-memory map, so the new service has to read the file.
		AudioCacheService.putCacheMap(filename, null);
		startCacheService();
		cache.setCurrentFilename(filename);
		run(AudioCacheLoader.class);
		assertEquals(filename, await("LOADED").getStringExtra(EXTRA + "FILENAME"));
		CacheItem item = cache.getCacheItem(uri);
		// Status, ready flag and progress all survive the round trip through the file.
		assertEquals(CacheItem.Status.DOWNLOADED, item.status);
		assertTrue(item.ready);
		assertEquals(100, item.progress);
	}

	@Test
	public void aMissingOrUnreadableCacheFileIsALoadError() throws Exception
	{
		cache.setCurrentFilename("broken.cache");
		run(AudioCacheLoader.class);
		// A missing file is reported as ERROR with an empty FILE.
		assertEquals("", await("ERROR").getStringExtra(EXTRA + "FILE"));

		Files.write(context.getFileStreamPath("broken.cache").toPath(), "not a cache".getBytes());
		// An empty FILENAME loads the current file; bytes that are not a cache file also end in
		// ERROR.
		startCommand("LOAD_CACHE", "FILENAME", "");
		run(AudioCacheLoader.class);
		assertEquals("", await("ERROR").getStringExtra(EXTRA + "FILE"));
	}

	@Test
	public void switchingTheCurrentFileSavesTheOldOne() throws Exception
	{
		String uri = url("/switched.mp3");
		String kept = url("/kept.mp3");
		// An entry set before any file name is named is kept when the first file is set.
		cache.setStatus(kept, CacheItem.Status.ERROR);
		cache.setCurrentFilename("first.cache");
		assertTrue(cache.hasCacheEntry(kept));
		assertNotNull(startedIntent(AudioCacheLoader.class));
		cache.setStatus(uri, CacheItem.Status.ERROR);
		// Switching files starts a saver for the old file and a loader for the new one.
		cache.setCurrentFilename("second.cache");
		run(AudioCacheSaver.class);
		assertEquals("first.cache", await("SAVED").getStringExtra(EXTRA + "FILENAME"));
		// The old file holds the status that was set while it was current.
		assertEquals(CacheItem.Status.ERROR, AudioCacheMap.load(context, "first.cache").getStatus(uri));
		// The new current map does not carry the old file's entries.
		assertFalse(cache.hasCacheEntry(uri));
		assertEquals("second.cache", startedIntent(AudioCacheLoader.class).getStringExtra(EXTRA + "FILENAME"));
	}

	@Test
	public void ensureLoadedMergesAnOldCacheFileAndDeletesIt() throws Exception
	{
		cache.setCurrentFilename("merged.cache");
		assertNotNull(startedIntent(AudioCacheLoader.class));
		String shared = download("/shared.mp3");
		String path = cache.getLocalPath(shared);
		File oldCopy = new File(context.getCacheDir(), "old-copy.mp3");
		Files.write(oldCopy.toPath(), "old".getBytes());
		AudioCacheMap old = new AudioCacheMap(null);
		// The old map points the shared track at a different copy and also holds an entry found
		// only in the old file.
		old.setPath(shared, oldCopy.getPath());
		old.setReady(shared, true);
		old.setReady("http://old.example/only-old.mp3", true);
		old.save(context, "old.cache");

		cache.ensureLoaded("old.cache");
		run(AudioCacheLoader.class);
		// The loader runs for the old file, and its entries are merged into the current map.
		assertEquals("old.cache", await("LOADED").getStringExtra(EXTRA + "FILENAME"));
		// An entry found only in the old file is taken over as it is.
		assertTrue(cache.isDownloaded("http://old.example/only-old.mp3"));
		// For a track in both files, the current path is kept and the old copy is deleted, as the
		// DELETED broadcast shows.
		assertEquals(path, cache.getLocalPath(shared));
		assertEquals(oldCopy.getPath(), await("DELETED").getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(oldCopy.exists());
		// The old file is removed asynchronously, so the test waits for it.
		waitFor("old.cache deleted", () -> !context.getFileStreamPath("old.cache").exists());
		// The old map is also dropped from the static store.
		assertNull(AudioCacheService.getCacheMap("old.cache"));

		cache.ensureLoaded("old.cache");
		// With the old file gone, a second ensureLoaded starts no loader.
		assertNull(startedIntent(AudioCacheLoader.class));
	}

	@Test
	public void aDownloadFinishingForAnotherCacheFileIsRecordedThroughTheUpdater() throws Exception
	{
		String uri = url("/other.mp3");
		cache.setCurrentFilename("page-a.cache");
		assertTrue(cache.startDownload(uri, false, true, playIntent()));
		// The current file changes while the download is queued, so the finished download belongs
		// to a file that is no longer loaded.
		cache.setCurrentFilename("page-b.cache");
		run(FileDownloader.class);
		// The cache starts AudioCacheUpdater to record the result in page-a.cache, since that file
		// is no longer loaded.
		ServiceController<AudioCacheUpdater> updater = run(AudioCacheUpdater.class);

		String path = await("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
		assertArrayEquals(TrackServer.TRACK, Files.readAllBytes(new File(path).toPath()));
		AudioCacheMap saved = AudioCacheMap.load(context, "page-a.cache");
		// The saved page-a.cache tracks the URI with the downloaded path.
		assertTrue(saved.isTracked(uri));
		assertEquals(path, saved.getPath(uri));
		// The current page-b map has no entry for the URI.
		assertFalse(cache.hasCacheEntry(uri));
		assertNotNull("autoplay intent sent", startedIntent(AudioService.class));
		assertTrue(shadowOf(service.get()).isForegroundStopped());
		// The updater runs in the foreground under its own notification id and leaves the
		// foreground when it is done.
		assertEquals(R.id.audio_update_notification, shadowOf(updater.get()).getLastForegroundNotificationId());
		assertTrue(shadowOf(updater.get()).isForegroundStopped());
	}
}
