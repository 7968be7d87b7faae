/*
 * Runs one File.delete per execute call on a new thread and posts the result to the main looper,
 * so the callback may touch the UI. The handler is bound to the main looper when the task is
 * built, so the task can be built on any thread.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Deletes a file on a thread of its own and tells its callback, on the main thread, whether the
 * file was deleted.
 */
public class FileDeleteTask
{
	public interface Callback
	{
		void onComplete(boolean success);
	}

	private final Callback callback;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public FileDeleteTask(Callback callback)
	{
		this.callback = callback;
	}

	public void execute(final String path)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// False when the file is missing or cannot be removed.
				final boolean success = new File(path).delete();

				mainHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						callback.onComplete(success);
					}
				});
			}
		}).start();
	}
}
