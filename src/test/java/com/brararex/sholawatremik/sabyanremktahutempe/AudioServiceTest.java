/*
 * Starts AudioService with its own play intent through Robolectric's service controller and
 * follows the shadow MediaPlayer. One test gives the track a fake length and checks three things:
 * that playback starts, the foreground notification's title and text, and that the service stops
 * itself and drops mediaPlayer once the clock passes the end. The other makes the data source
 * throw, and the same stop must follow at once.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/**
 * The player as Android starts it, with Robolectric's MediaPlayer.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	private static final String TRACK = "https://example.com/audio/sholawat_1.mp3";

	private AudioService start(String path)
	{
		// create() then one startCommand with start id 1, as on a first start; the intent carries
		// the path to play and the title used in the notification.
		return Robolectric.buildService(AudioService.class,
			AudioService.createPlayIntent(RuntimeEnvironment.getApplication(), path, "Sholawat 1")).create().startCommand(0, 1).get();
	}

	@Test
	public void playsTheTrackAndStopsWhenItEnds()
	{
		// The track lasts 60000 ms and takes 10 ms to prepare, so 100 ms of idling reaches STARTED
		// and a further 60000 ms reaches the end.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TRACK), new ShadowMediaPlayer.MediaInfo(60000, 10));
		// The notification's text is this playlist's title, set statically before the service
		// starts.
		AudioService.onPlaylistExpanded(new Playlist("playlist", "Sholawat Remix"));
		AudioService service = start(TRACK);

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.mediaPlayer).getState());
		assertEquals(DataSource.toDataSource(TRACK), shadowOf(service.mediaPlayer).getDataSource());
		Notification playing = shadowOf(service).getLastForegroundNotification();
		assertEquals("Sholawat 1", playing.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Sholawat Remix", playing.extras.getString(Notification.EXTRA_TEXT));

		// Runs past the 60000 ms end, so completion stops the service.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60000));
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertNull(service.mediaPlayer);
	}

	@Test
	public void aTrackThatFailsToPlayStopsTheService()
	{
		ShadowMediaPlayer.addException(DataSource.toDataSource(TRACK), new IOException("unreadable"));
		AudioService service = start(TRACK);

		// No idling is needed: the failing data source stops the service within startCommand.
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertNull(service.mediaPlayer);
	}
}
