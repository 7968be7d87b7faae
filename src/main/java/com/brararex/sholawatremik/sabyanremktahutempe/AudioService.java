/*
 * Foreground audio player that is started through createPlayIntent. onStartCommand releases any
 * current MediaPlayer, builds a new one for the path and prepares it asynchronously. onPrepared
 * starts playback, and completion or any error runs stop, which releases the player, drops the
 * foreground notification and stops the service. The managers push the current playlist into a
 * static field through onPlaylistLoaded or onPlaylistExpanded, and buildNotification reads it for
 * the notification's text.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * The player: plays one track at a time, named by the start intent's path (a local file or a
 * URL), and stops itself when the track ends or fails.
 */
public class AudioService extends Service
	implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	static final String EXTRA_PATH = "com.brararex.sholawatremik.sabyanremktahutempe.extra.PATH";
	static final String EXTRA_TITLE = "com.brararex.sholawatremik.sabyanremktahutempe.extra.TITLE";
	private static final String CHANNEL_ID = "audio_player";

	// The playlist the managers last reported, shown beside the track in the notification.
	private static volatile Playlist playlist;

	/**
	 * Null whenever no track is loaded; release always sets it back to null.
	 */
	MediaPlayer mediaPlayer;

	static void onPlaylistLoaded(Playlist loaded)
	{
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded)
	{
		playlist = expanded;
	}

	static Intent createPlayIntent(Context context, String path, String title)
	{
		Intent intent = new Intent(context, AudioService.class);
		intent.putExtra(EXTRA_PATH, path);
		intent.putExtra(EXTRA_TITLE, title);
		return intent;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent or an empty path leaves nothing to play, so the service stops at once.
		String path = (intent != null) ? intent.getStringExtra(EXTRA_PATH) : null;

		if (path == null || path.length() == 0)
		{
			stopSelf();
			return START_NOT_STICKY;
		}

		String title = intent.getStringExtra(EXTRA_TITLE);
		// The notification goes up before the player is prepared. When no title was given, the
		// path is used as the title.
		startForeground(R.id.audio_play_notification, buildNotification(title != null ? title : path));
		// A new start while a track is playing drops the old player, so the service plays one
		// track at a time.
		release();

		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
			.setUsage(AudioAttributes.USAGE_MEDIA)
			.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
			.build());
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);

		try
		{
			mediaPlayer.setDataSource(path);
			// Preparation runs in the background, and onPrepared or onError arrives later.
			mediaPlayer.prepareAsync();
		}
		catch (IOException | RuntimeException e)
		{
			e.printStackTrace();
			// A bad path or a player in the wrong state ends the service the same way a playback
			// error does.
			stop();
		}

		return START_NOT_STICKY;
	}

	private Notification buildNotification(String trackTitle)
	{
		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Notification channels exist from Android O on. The channel is created again on every
			// start under the same CHANNEL_ID.
			notificationManager.createNotificationChannel(new NotificationChannel(
				CHANNEL_ID,
				getString(R.string.audio_player_notification_channel),
				NotificationManager.IMPORTANCE_LOW));
		}

		// The volatile field is read once into a local, because another thread may replace it in
		// the meantime.
		Playlist current = playlist;

		return new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
			.setContentTitle(trackTitle)
			.setContentText(current != null ? current.title : "")
			.setSmallIcon(android.R.drawable.ic_media_play)
			.setOngoing(true)
			.build();
	}

	@Override
	public void onPrepared(MediaPlayer player)
	{
		player.start();
	}

	@Override
	public void onCompletion(MediaPlayer player)
	{
		stop();
	}

	@Override
	public boolean onError(MediaPlayer player, int what, int extra)
	{
		stop();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	private void stop()
	{
		release();
		stopForeground(true);
		stopSelf();
	}

	private void release()
	{
		if (mediaPlayer != null)
		{
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	public void onDestroy()
	{
		release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
