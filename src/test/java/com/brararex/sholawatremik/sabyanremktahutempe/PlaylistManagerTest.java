/*
 * For every page, finds the page's PlaylistManager service class by name and drives its LOAD,
 * EXPAND, SAVE and CANCEL actions with intents built from the page's prefix. It then checks which
 * broadcasts the manager sends, in order, and the status and current playlist it keeps. The
 * manager's statics are found by signature rather than by name through staticMethod, which lets
 * setUp clear the current playlist before each test. A receiver registered for the five broadcast
 * actions collects into received. await idles the main looper until enough broadcasts have
 * arrived, then compares their action names.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs each playlist job through every page's manager, started as Android starts it, and reads
 * its local broadcasts.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest
{
	static final String PACKAGE = "com.brararex.sholawatremik.sabyanremktahutempe";
	static final String EXTRA = PACKAGE + ".PlaylistManager.extra.";
	/**
	 * Every parameterized test here and in AudioPageTest runs over these page values; each needs
	 * classes AudioX and AudioX_PlaylistManager in the package.
	 */
	static final String[] PAGES = {
		"306492", "306493", "306496", "306497", "306498", "306499", "306503", "306511", "306513",
		"306516", "306833", "327159", "327202", "327228", "367665", "368724", "372481" };

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> pages()
	{
		List<Object[]> pages = new ArrayList<>();
		for (String page : PAGES)
		{
			pages.add(new Object[] { page });
		}
		return pages;
	}

	private final String page;
	private Application context;
	private Class<? extends Service> manager;
	private String prefix;
	private final List<Intent> received = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			received.add(intent);
		}
	};

	public PlaylistManagerTest(String page)
	{
		this.page = page;
	}

	@SuppressWarnings("unchecked")
	@Before
	public void setUp() throws Exception
	{
		context = RuntimeEnvironment.getApplication();
		// E.g. page 306492 gives the class Audio306492_PlaylistManager and actions and broadcasts
		// starting with the package plus .Audio306492.PlaylistManager.
		manager = (Class<? extends Service>)Class.forName(PACKAGE + ".Audio" + page + "_PlaylistManager");
		prefix = PACKAGE + ".Audio" + page + ".PlaylistManager.";
		IntentFilter filter = new IntentFilter();
		for (String name : Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"))
		{
			filter.addAction(prefix + "broadcast." + name);
		}
		// Adding CATEGORY_DEFAULT lets broadcasts that carry that category match too; ones with no
		// category match either way.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
		// The current playlist is static and would carry over from an earlier test, so it is
		// cleared first.
		setCurrentPlaylist(null);
	}

	@After
	public void tearDown()
	{
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
	}

	/** The manager's static that stores the current playlist, whatever its name. */
	private void setCurrentPlaylist(Playlist playlist) throws Exception
	{
		// Found as the one static void method that takes a Playlist.
		staticMethod(void.class, Playlist.class).invoke(null, playlist);
	}

	private Playlist getCurrentPlaylist() throws Exception
	{
		return (Playlist)staticMethod(Playlist.class).invoke(null);
	}

	private PlaylistStatus readStatus() throws Exception
	{
		// Found as the static method that takes a ContextWrapper and returns a PlaylistStatus.
		return (PlaylistStatus)staticMethod(PlaylistStatus.class, ContextWrapper.class).invoke(null, context);
	}

	private Method staticMethod(Class<?> returns, Class<?>... parameters)
	{
		for (Method method : manager.getDeclaredMethods())
		{
			// Names starting with access$ are skipped; the first other static with exactly this
			// return type and these parameter types is used, so two such methods would leave the
			// choice to reflection order.
			if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == returns &&
				Arrays.equals(method.getParameterTypes(), parameters) && !method.getName().startsWith("access$"))
			{
				method.setAccessible(true);
				return method;
			}
		}
		throw new AssertionError("no static " + returns + " method in " + manager);
	}

	private Intent action(String name)
	{
		// An explicit intent to the manager whose action is prefix plus action. and the name, with
		// no data URI.
		return new Intent(prefix + "action." + name, null, context, manager);
	}

	private Intent expandIntent(String filename)
	{
		// Carries the resource arrays the manager expands the current playlist with, and asks it
		// to save the result under the given filename.
		return action("EXPAND")
			.putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
			.putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
			.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
			.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
			.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
			.putExtra(EXTRA + "FILENAME", filename);
	}

	private ServiceController<? extends Service> start(Intent intent)
	{
		// A new service instance for each call, started with id 1; tests needing several starts on
		// one instance reuse the returned controller.
		return Robolectric.buildService(manager, intent).create().startCommand(0, 1);
	}

	/** Runs the main looper until the named broadcasts have arrived, in order. */
	private List<String> await(String... names) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 10000;
		// Stops once at least as many broadcasts as names have come or ten seconds pass; the
		// comparison below then fails on too few, too many or a wrong order.
		while (received.size() < names.length && System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		List<String> actions = new ArrayList<>();
		for (Intent intent : received)
		{
			// Strips prefix plus broadcast., leaving e.g. PLAYLIST_LOADED.
			actions.add(intent.getAction().substring((prefix + "broadcast.").length()));
		}
		assertEquals(Arrays.asList(names), actions);
		return actions;
	}

	private static Playlist samplePlaylist()
	{
		Playlist playlist = new Playlist("sample", "Sample");
		playlist.tracks.add(new AudioItem("One", "https://example.com/one.mp3", "first", "mp3"));
		return playlist;
	}

	@Test
	public void loadsSavedPlaylist() throws Exception
	{
		new Playlist.PlaylistLoader(samplePlaylist()).save(context, "saved.playlist");
		// The static method taking a Context and a filename builds the load intent, so the
		// manager's own builder is tested along with the load.
		start((Intent)staticMethod(Intent.class, Context.class, String.class).invoke(null, context, "saved.playlist"));

		await("PLAYLIST_LOADED");
		assertEquals("sample", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals("One", getCurrentPlaylist().tracks.get(0).title);
		assertEquals(PlaylistStatus.FRESH, readStatus());
	}

	@Test
	public void loadOfMissingFileIsNotFound() throws Exception
	{
		start(action("LOAD").putExtra(EXTRA + "FILENAME", "missing.playlist"));

		await("PLAYLIST_NOT_LOADED");
		assertEquals("NOT_FOUND", received.get(0).getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.NOT_FOUND, readStatus());
	}

	@Test
	public void loadWithoutFilenameIsAnError() throws Exception
	{
		// An empty filename is reported as ERROR with status ERROR_LOADING, not as NOT_FOUND.
		start(action("LOAD").putExtra(EXTRA + "FILENAME", ""));

		await("ERROR");
		assertEquals("ERROR_LOADING", received.get(0).getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void expandsAndSavesTheCurrentPlaylist() throws Exception
	{
		Playlist seed = new Playlist("seed", "Seed");
		// The author on the seed checks that expanding keeps the playlist's own fields while
		// adding tracks.
		seed.author = "Author";
		setCurrentPlaylist(seed);
		start(expandIntent("expanded.playlist"));

		await("PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
		assertEquals("seed", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(PlaylistStatus.SAVED, readStatus());

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "expanded.playlist");
		Playlist saved = loader.getPlaylist(context);
		assertEquals("Seed", saved.title);
		assertEquals("Author", saved.author);
		// The three tracks come from the resource arrays, each file, title and description at the
		// same index.
		assertEquals(3, saved.tracks.size());
		assertEquals("Sholawat 2", saved.tracks.get(1).title);
		assertEquals("https://example.com/audio/sholawat_2.mp3", saved.tracks.get(1).path);
		assertEquals("Second track", saved.tracks.get(1).description);
		assertEquals(3, getCurrentPlaylist().tracks.size());
		// The manager hands the same Playlist object to AudioService's static field.
		assertSame(getCurrentPlaylist(), ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
	}

	@Test
	public void expandWithoutPlaylistIsAnError() throws Exception
	{
		start(expandIntent("expanded.playlist"));

		await("ERROR");
		assertEquals("ERROR_EXPANDING", received.get(0).getStringExtra(EXTRA + "STATUS"));
		// No file is written when expanding fails.
		assertFalse(context.getFileStreamPath("expanded.playlist").exists());
	}

	@Test
	public void savesTheCurrentPlaylistAndFailsWithoutOne() throws Exception
	{
		setCurrentPlaylist(samplePlaylist());
		start(action("SAVE").putExtra(EXTRA + "FILENAME", "current.playlist"));
		await("PLAYLIST_SAVED");
		assertTrue(context.getFileStreamPath("current.playlist").exists());

		// Cleared so the second await counts only the broadcasts that follow.
		received.clear();
		setCurrentPlaylist(null);
		start(action("SAVE").putExtra(EXTRA + "FILENAME", "none.playlist"));
		await("ERROR");
		assertEquals("ERROR_SAVING", received.get(0).getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.ERROR_SAVING, readStatus());
	}

	@Test
	public void cancelStopsTheNextLoad() throws Exception
	{
		new Playlist.PlaylistLoader(samplePlaylist()).save(context, "saved.playlist");
		ServiceController<? extends Service> controller = start(action("CANCEL"));
		// LOAD reaches the same instance after CANCEL, with start id 2.
		controller.withIntent(action("LOAD").putExtra(EXTRA + "FILENAME", "saved.playlist")).startCommand(0, 2);

		await("ERROR");
		assertEquals("CANCELLED_LOADING", received.get(0).getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, readStatus());
	}

	@Test
	public void cancelStopsTheNextExpand() throws Exception
	{
		Playlist seed = samplePlaylist();
		setCurrentPlaylist(seed);
		ServiceController<? extends Service> controller = start(action("CANCEL"));
		controller.withIntent(expandIntent("expanded.playlist")).startCommand(0, 2);
		controller.withIntent(action("SAVE").putExtra(EXTRA + "FILENAME", "current.playlist")).startCommand(0, 3);

		// The cancel stops only the expand; the save after it still succeeds, and the current
		// playlist stays the very seed object.
		await("ERROR", "PLAYLIST_SAVED");
		assertEquals("CANCELLED_EXPANDING", received.get(0).getStringExtra(EXTRA + "STATUS"));
		assertSame(seed, getCurrentPlaylist());
	}
}
