/*
 * Runs every test once per page value from PlaylistManagerTest.PAGES, launching the activity class
 * named Audio plus that value through Host. Rows are acted on with chooseFromContextMenu, which
 * AudioPageCacheTest also uses, and results are read back from the latest AlertDialog, toasts and
 * the list's views. The track info tests put tags for the first track's path into Robolectric's
 * MediaMetadataRetriever shadow. They then check the info dialog, the fallback to the row after
 * the timeout (using SlowRetriever) and the toast on failure. Each test gets a new Host, closed
 * after it.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Each page as a user meets it: opened through Robolectric's activity controller, acted on with
 * row context menus and dialog buttons, read back from what the screen shows.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioPageTest
{
	/**
	 * The path of row 0 before any saved playlist exists; the metadata tests key their fake tags
	 * on it, so it must match the page's first resource track.
	 */
	static final String FIRST_TRACK = "https://example.com/audio/sholawat_1.mp3";

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> pages()
	{
		List<Object[]> pages = new ArrayList<>();
		// One run per page; the value is bare, and openPage prefixes it with Audio.
		for (String page : PlaylistManagerTest.PAGES)
		{
			pages.add(new Object[] { page });
		}
		return pages;
	}

	private final String page;
	private Host host;
	private AudioActivity activity;
	private ListView list;

	public AudioPageTest(String page)
	{
		this.page = page;
	}

	@Before
	public void setUp()
	{
		host = new Host();
	}

	@After
	public void tearDown()
	{
		host.close();
	}

	private void openPage() throws Exception
	{
		// Each call launches a new activity for the page on top of the previous one and returns
		// once its list has rows and its .playlist file exists.
		activity = host.launch("Audio" + page);
		list = activity.findViewById(R.id.track_list);
	}

	/**
	 * Long-presses the row and picks the context menu item with that label.
	 */
	static void chooseFromContextMenu(ListView list, int row, int label) throws Exception
	{
		// The rows are not children of the list until it is measured and laid out; 480 by 800
		// gives room for the first rows, so getChildAt(row) has a view.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		assertTrue(list.showContextMenuForChild(list.getChildAt(row)));
		// The context menu is read from the latest AlertDialog's adapter, matching each MenuItem
		// title against the label's string.
		ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		for (int i = 0; i < menu.getAdapter().getCount(); i++)
		{
			if (((MenuItem)menu.getAdapter().getItem(i)).getTitle().toString().equals(list.getContext().getString(label)))
			{
				menu.clickOnItem(i);
				return;
			}
		}
		// Names the label that was not offered, for example when the row's state does not allow
		// that item.
		throw new AssertionError("no menu item " + list.getContext().getString(label));
	}

	private String shownTrackInfo() throws Exception
	{
		// Polls for a showing dialog titled with the track_info string, because the info arrives
		// later and the context menu is also an AlertDialog.
		host.await(() ->
		{
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog != null && dialog.isShowing() &&
				activity.getString(R.string.track_info).equals(shadowOf(dialog).getTitle().toString());
		});
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void showsItsPlaylistAndLoadsTheSavedOneNextTime() throws Exception
	{
		openPage();
		// On first start the three rows come from the page's resource arrays, in order, so row 1
		// is the second title.
		assertEquals(3, list.getCount());
		assertEquals("Sholawat 2", ((AudioItem)list.getItemAtPosition(1)).title);

		// The next start reads the saved file instead of the resources.
		Playlist saved = new Playlist("saved", "Saved playlist");
		saved.tracks.add(new AudioItem("Saved track", FIRST_TRACK, "", "mp3"));
		new Playlist.PlaylistLoader(saved).save(host.app, "Audio" + page + ".playlist");
		// Host.launch already sees the .playlist file on this second launch, so the extra await
		// waits until the list holds only the saved track.
		openPage();
		host.await(() -> list.getCount() == 1);
		assertEquals("Saved playlist", activity.getTitle().toString());
		// Laid out so the row's view exists and its shown title can be read, not just the adapter
		// item.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		assertEquals("Saved track", ((TextView)list.getChildAt(0).findViewById(R.id.track_title)).getText().toString());
	}

	@Test
	public void trackInfoShowsTheTagsReadFromTheTrack() throws Exception
	{
		// The fake tags are keyed on row 0's data source, built with an empty header map.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(FIRST_TRACK, new HashMap<>()),
			MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Artist");
		openPage();

		chooseFromContextMenu(list, 0, R.string.track_info);

		String info = shownTrackInfo();
		assertTrue(info, info.contains("Test Artist"));
	}

	/**
	 * Holds the tag reading until the test lets it go, so the timeout comes first.
	 */
	@Implements(MediaMetadataRetriever.class)
	public static class SlowRetriever extends ShadowMediaMetadataRetriever
	{
		/**
		 * Set by the test before the page opens; every extractMetadata call blocks on it, on
		 * whichever thread reads the tags.
		 */
		static CountDownLatch release;

		@Implementation
		@Override
		protected String extractMetadata(int keyCode)
		{
			try
			{
				release.await();
			}
			catch (InterruptedException e)
			{
				// Keeps the interrupt flag and still returns the shadow's result instead of
				// throwing.
				Thread.currentThread().interrupt();
			}
			return super.extractMetadata(keyCode);
		}
	}

	@Test
	@Config(shadows = SlowRetriever.class)
	public void trackInfoFallsBackToTheRowAfterTheTimeout() throws Exception
	{
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(FIRST_TRACK, new HashMap<>()),
			MediaMetadataRetriever.METADATA_KEY_ARTIST, "Late Artist");
		SlowRetriever.release = new CountDownLatch(1);
		openPage();

		chooseFromContextMenu(list, 0, R.string.track_info);
		// Moving the main looper's clock forward by the page's timeout lets the fallback fire
		// while the reader is still blocked.
		shadowOf(Looper.getMainLooper())
			.idleFor(Duration.ofMillis(AudioActivity.TRACK_INFO_TIMEOUT_MILLIS));

		String info = shownTrackInfo();
		// The fallback shows the row's own title in place of tags.
		assertTrue(info, info.contains("Sholawat 1"));

		// The tags that come in late are dropped.
		SlowRetriever.release.countDown();
		// The reader is released and given time to post its late result before the main looper
		// runs it, so the check below sees whether that result is shown.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(shownTrackInfo().contains("Late Artist"));
	}

	@Test
	public void trackInfoThatCannotBeReadShowsAToast() throws Exception
	{
		// An exception on row 0's data source makes tag reading fail instead of returning tags.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(FIRST_TRACK, new HashMap<>()),
			new IllegalArgumentException("unreadable"));
		openPage();

		chooseFromContextMenu(list, 0, R.string.track_info);

		host.await(() -> activity.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
		// The timeout was cancelled with the failure, so no track info follows.
		shadowOf(Looper.getMainLooper())
			.idleFor(Duration.ofMillis(AudioActivity.TRACK_INFO_TIMEOUT_MILLIS));
		AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
		// The latest dialog may be the context menu or a closed one; only a showing dialog titled
		// track_info would mean the info appeared.
		assertFalse(latest.isShowing() && activity.getString(R.string.track_info)
			.equals(shadowOf(latest).getTitle().toString()));
	}

	@Test
	public void addsTheTrackToANewPlaylistAndThenToTheChosenOne() throws Exception
	{
		openPage();

		chooseFromContextMenu(list, 0, R.string.add_to_playlist);
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		// A path separator in the typed name works too.
		((EditText)shadowOf(chooser).getView()).setText("Sholawat/Favourites");
		chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idles the main looper so the add finishes before the entry is loaded from storage.
		shadowOf(Looper.getMainLooper()).idle();

		// The entry is found by the name as typed; it holds row 0's track, and the activity keeps
		// the typed text.
		AudioEntry favourites = new AudioEntry("Sholawat/Favourites");
		assertEquals(1, favourites.load(host.app).tracks.size());
		assertEquals("Sholawat/Favourites", activity.getDialogText());

		// The typed name prefills the field next time and is listed as typed; choosing the entry
		// adds the track there.
		chooseFromContextMenu(list, 1, R.string.add_to_playlist);
		chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Sholawat/Favourites", ((EditText)shadowOf(chooser).getView()).getText().toString());
		assertEquals("Sholawat/Favourites", shadowOf(chooser).getAdapter().getItem(0).toString());
		// Clicking the listed entry adds row 1 there, without pressing the positive button.
		shadowOf(chooser).clickOnItem(0);

		Playlist entry = favourites.load(host.app);
		assertEquals(2, entry.tracks.size());
		// The new track follows the first, in the order added.
		assertEquals("Sholawat 2", entry.tracks.get(1).title);
	}
}
