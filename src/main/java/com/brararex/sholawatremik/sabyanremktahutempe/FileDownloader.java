/*
 * IntentService that handles its download requests one by one on a worker thread, while CANCEL
 * intents are noted in onStartCommand on the main thread. cancelTimes links the two:
 * onStartCommand writes a URI's cancel time, and onHandleIntent checks it before connecting, after
 * every chunk and at the end. Each request streams into a .part file and then renames it over
 * TO_PATH. Progress and the outcome go out as local broadcasts that copy the request's extras.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

import android.content.DialogInterface;
import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP(S), one request at a time, sending ACCEPT_HEADER as the
 * Accept header and refusing a response whose type is in UNACCEPTABLE_MIME_TYPES. An existing file
 * is kept unless OVERWRITE is set. It broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES, and
 * TOTAL_BYTES when the size is known), then DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE), each
 * carrying the request's extras. CANCEL stops the running or queued download of FROM_URI.
 */
public class FileDownloader extends IntentService
{
	private static final String ACTION_CANCEL = "com.brararex.sholawatremik.sabyanremktahutempe.FileDownloader.action.CANCEL";
	private static final String BROADCAST_PREFIX = "com.brararex.sholawatremik.sabyanremktahutempe.FileDownloader.broadcast.";
	private static final String EXTRA_PREFIX = "com.brararex.sholawatremik.sabyanremktahutempe.extra.";
	/**
	 * Used both for connecting and for each read, so a stalled server ends in an IOException,
	 * reported as ERROR, after 30 seconds.
	 */
	private static final int TIMEOUT_MILLIS = 30000;
	private static final long PROGRESS_INTERVAL_MILLIS = 250;

	/**
	 * When each URI was last cancelled. A request whose TIMESTAMP is not later than that is not
	 * downloaded, so a cancel reaches the running and the queued requests made before it, but not
	 * a later request of the same URI.
	 */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader()
	{
		super(FileDownloader.class.getSimpleName());
	}

	/**
	 * Cancel is handled here, on the main thread, as soon as it arrives; onHandleIntent would see
	 * it only after the running download.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			String uri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");

			if (uri != null)
			{
				// A cancel without TIMESTAMP takes the current time, which covers every request
				// made before it.
				cancelTimes.put(uri, intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", System.currentTimeMillis()));
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private boolean isCancelled(Intent request)
	{
		Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA_PREFIX + "FROM_URI"));
		// For example, a cancel at 1000 stops a request stamped 900 or 1000 but not one stamped
		// 1100. A request without TIMESTAMP counts as 0.
		return (cancelTime != null && cancelTime >= request.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", 0));
	}

	private Intent broadcast(Intent request, String name)
	{
		Intent intent = new Intent(BROADCAST_PREFIX + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every request extra is copied, so a receiver can match the broadcast to its request, for
		// example by FROM_URI.
		intent.putExtras(request);
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (ACTION_CANCEL.equals(intent.getAction()))
		{
			// Handled in onStartCommand.
			return;
		}

		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
		File file = new File(intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"));

		if (isCancelled(intent))
		{
			broadcastManager.sendBroadcast(broadcast(intent, "CANCELLED"));
			return;
		}

		// Without OVERWRITE an existing target counts as done, and no connection is made.
		if (file.exists() && !intent.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE", false))
		{
			broadcastManager.sendBroadcast(broadcast(intent, "DOWNLOADED"));
			return;
		}

		broadcastManager.sendBroadcast(broadcast(intent, "DOWNLOADING"));

		// The download goes to a file beside the target, which it replaces only when complete.
		File partFile = new File(file.getPath() + ".part");
		String error = null;
		HttpURLConnection connection = null;

		try
		{
			connection = (HttpURLConnection)new URL(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI")).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");

			if (accept != null)
			{
				connection.setRequestProperty("Accept", accept);
			}

			int code = connection.getResponseCode();
			// The media type without parameters, e.g. "text/html" of "text/html; charset=utf-8".
			String type = String.valueOf(connection.getContentType()).split(";")[0].trim().toLowerCase(Locale.ROOT);
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");

			if (code != HttpURLConnection.HTTP_OK)
			{
				// For example, a missing file gives "HTTP 404 Not Found".
				error = "HTTP " + code + " " + connection.getResponseMessage();
			}
			else if (unacceptable != null && unacceptable.contains(type))
			{
				error = "Unacceptable content type " + type;
			}
			else
			{
				// The length is -1 when the server gives none; progress broadcasts then carry only
				// PROGRESS_BYTES.
				long total = connection.getContentLength();
				long read = 0;
				long lastProgress = 0;

				try (InputStream in = connection.getInputStream();
					OutputStream out = new FileOutputStream(partFile))
				{
					byte[] buffer = new byte[8192];
					int count;

					// isCancelled is checked after every read of up to 8 KB, so a cancel stops the
					// copy within one chunk.
					while ((count = in.read(buffer)) != DialogInterface.BUTTON_POSITIVE && !isCancelled(intent))
					{
						out.write(buffer, 0, count);
						read += count;
						long now = System.currentTimeMillis();

						// At most a few updates a second, as each one redraws the notification.
						if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS)
						{
							// lastProgress starts at 0, so the first chunk always sends a PROGRESS
							// broadcast.
							lastProgress = now;
							Intent progress = broadcast(intent, "PROGRESS");
							progress.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", read);

							if (total >= 0)
							{
								progress.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total);
							}

							broadcastManager.sendBroadcast(progress);
						}
					}
				}

				// A cancel seen here skips the rename and leaves the .part file to be removed
				// below. renameTo returns false when it cannot replace the target.
				if (!isCancelled(intent) && !partFile.renameTo(file))
				{
					error = "Unable to save " + file.getPath();
				}
			}
		}
		catch (IOException e)
		{
			error = e.toString();
		}
		finally
		{
			// The connection is disconnected in finally, so it is freed on success and on failure
			// alike.
			if (connection != null)
			{
				connection.disconnect();
			}
		}

		// Cancel is checked first, so a cancelled request reports CANCELLED even when an error
		// also occurred.
		if (isCancelled(intent))
		{
			// The .part file is removed on cancel and on error; on success the rename has already
			// moved it.
			partFile.delete();
			broadcastManager.sendBroadcast(broadcast(intent, "CANCELLED"));
		}
		else if (error != null)
		{
			partFile.delete();
			Intent failed = broadcast(intent, "ERROR");
			failed.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", error);
			broadcastManager.sendBroadcast(failed);
		}
		else
		{
			broadcastManager.sendBroadcast(broadcast(intent, "DOWNLOADED"));
		}
	}
}
