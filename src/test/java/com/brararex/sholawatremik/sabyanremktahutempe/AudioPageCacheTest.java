/*
 * Drives one page's track list against the test's local TrackServer and checks two things: the row
 * status, and the path the page hands to the player as a track is streamed, downloaded, deleted or
 * cancelled. Each test saves a one-track playlist under the page's file name, launches the page
 * through Host and acts on row 0 with taps and context menu items. Host.await then runs started
 * services and the main looper until the row shows the expected status. setUp points
 * java.io.tmpdir at the app's cache directory for the test, and tearDown restores the earlier
 * value after closing Host and the server.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Play, download, delete and cancel as a user does them on a page, through the bound
 * AudioCacheService and the test's own track server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPageCacheTest
{
	private TrackServer server;
	private String tmpdir;
	private Host host;
	/**
	 * The track list of the page launched last; rowStatus and tap always read row 0 of it, so a
	 * test that goes back must point it at the earlier page's list again.
	 */
	private ListView list;

	private void openPageWith(String path) throws Exception
	{
		openPageWith("Audio306492", path);
	}

	private void openPageWith(String page, String path) throws Exception
	{
		Playlist playlist = new Playlist("cached", "Cached");
		playlist.tracks.add(new AudioItem("One", server.url(path), "", "mp3"));
		// Saved before the launch, so the page starts from this one-track playlist; Host.launch
		// also waits until this .playlist file exists and the list has rows.
		new Playlist.PlaylistLoader(playlist).save(host.app, page + ".playlist");
		list = host.launch(page).findViewById(R.id.track_list);
	}

	@Before
	public void setUp() throws Exception
	{
		server = new TrackServer();
		// Android points java.io.tmpdir at the app's cache directory when it starts the app.
		tmpdir = System.getProperty("java.io.tmpdir");
		host = new Host();
		// Set only after Host exists, because the cache directory comes from its application.
		System.setProperty("java.io.tmpdir", host.app.getCacheDir().getPath());
	}

	@After
	public void tearDown()
	{
		host.close();
		server.close();
		System.setProperty("java.io.tmpdir", tmpdir);
	}

	private String rowStatus()
	{
		// Builds a fresh view for row 0 from the adapter, so the text reflects the adapter's
		// current state without laying out the list.
		return ((TextView)list.getAdapter().getView(0, null, list).findViewById(R.id.track_status)).getText().toString();
	}

	private String tap() throws Exception
	{
		// The click makes the page start AudioService; runStartedServices records that intent in
		// host.played instead of running it, and the last one's EXTRA_PATH is what would play: the
		// server URL before a download, a local file after it.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		host.runStartedServices();
		Intent play = host.played.get(host.played.size() - 1);
		return play.getStringExtra(AudioService.EXTRA_PATH);
	}

	private void download() throws Exception
	{
		AudioPageTest.chooseFromContextMenu(list, 0, R.string.download);
		// Host.await fails after ten seconds if the row never reads DOWNLOADED.
		host.await(() -> "DOWNLOADED".equals(rowStatus()));
	}

	@Test
	public void playsTheStreamThenTheDownloadedFile() throws Exception
	{
		openPageWith("/one.mp3");
		assertEquals(host.app.getString(R.string.status_not_downloaded), rowStatus());
		assertEquals(server.url("/one.mp3"), tap());

		download();
		String path = tap();
		// The downloaded file must hold exactly the bytes the server sent.
		assertArrayEquals(TrackServer.TRACK, Files.readAllBytes(new File(path).toPath()));
	}

	private boolean recordsDownloaded(String cacheFile, String path)
	{
		try
		{
			// Loads the page's cache file afresh on each poll; an IOException counts as not
			// downloaded, so await keeps polling until the record is written.
			return AudioCacheMap.load(host.app, cacheFile).getStatus(server.url(path)) == CacheItem.Status.DOWNLOADED;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	@Test
	public void eachPageKeepsItsOwnCacheFile() throws Exception
	{
		// The first page's download ends while the second page is in front.
		openPageWith("/slow/one.mp3");
		// Kept because openPageWith replaces list with the second page's list.
		ListView first = list;
		AudioPageTest.chooseFromContextMenu(list, 0, R.string.download);
		host.await(() -> "DOWNLOADING".equals(rowStatus()));

		openPageWith("Audio306493", "/two.mp3");
		server.gate.countDown();
		download();
		// The first page's record must land in its own cache file even though that page is no
		// longer in front.
		host.await(() -> recordsDownloaded("Audio306492.cache", "/slow/one.mp3"));

		// back() destroys the second page and restarts the first, whose list is read again below.
		host.back();
		list = first;
		host.await(() -> "DOWNLOADED".equals(rowStatus()) && recordsDownloaded("Audio306493.cache", "/two.mp3"));
		// Neither cache file may hold the other page's track, and no file named by the suffix
		// alone may exist, as an empty page name would produce.
		assertFalse(recordsDownloaded("Audio306492.cache", "/two.mp3"));
		assertFalse(recordsDownloaded("Audio306493.cache", "/slow/one.mp3"));
		assertFalse(host.app.getFileStreamPath(".cache").exists());
	}

	@Test
	public void deletesTheDownload() throws Exception
	{
		openPageWith("/one.mp3");
		download();
		// The local path is taken before deleting, so the file can be checked to be gone
		// afterwards.
		File file = new File(host.cacheService.getLocalPath(server.url("/one.mp3")));

		AudioPageTest.chooseFromContextMenu(list, 0, R.string.delete_download);
		host.await(() -> !file.exists() && host.app.getString(R.string.status_not_downloaded).equals(rowStatus()));
		// With the download gone, a tap plays the stream URL again.
		assertEquals(server.url("/one.mp3"), tap());
	}

	@Test
	public void cancelsADownload() throws Exception
	{
		openPageWith("/slow/one.mp3");
		AudioPageTest.chooseFromContextMenu(list, 0, R.string.download);
		host.await(() -> "DOWNLOADING".equals(rowStatus()));

		AudioPageTest.chooseFromContextMenu(list, 0, R.string.cancel_download);
		// The downloader sees the cancel when the next bytes come in.
		host.runStartedServices();
		server.gate.countDown();
		host.await(() -> "CANCELLED".equals(rowStatus()));
		// A cancelled download is never recorded as downloaded in the bound service.
		assertFalse(host.cacheService.isDownloaded(server.url("/slow/one.mp3")));
	}
}
