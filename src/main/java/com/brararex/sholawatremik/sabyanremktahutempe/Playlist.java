/*
 * Holds a playlist and two workers for it. PlaylistLoader writes a playlist to an app-private file
 * as a save time followed by the serialised object, and reads both back. PlaylistExpander builds a
 * playlist from parallel string arrays. Both keep a volatile State that another thread may set to
 * CANCELLED, and each step checks it, so a cancelled run leaves its result unset or only partly
 * built.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * A playlist: its metadata and its tracks. It is stored whole, with the time it was saved, in an
 * app-private file.
 */
public class Playlist implements Serializable
{
	private static final long serialVersionUID = 1L;

	public String id;
	public String title;
	public String description;
	public String imageUrl;
	public String author;
	public String category;
	/**
	 * Starts empty; callers append to it directly.
	 */
	public ArrayList<AudioItem> tracks = new ArrayList<>();

	public Playlist(String id, String title)
	{
		this.id = id;
		this.title = title;
	}

	/**
	 * Loads (no-argument constructor) or saves (playlist constructor) one playlist file. Setting
	 * state to CANCELLED from another thread stops a running load or save.
	 */
	public static class PlaylistLoader
	{
		public enum State
		{
			PENDING,
			RUNNING,
			DONE,
			FAILED,
			CANCELLED
		}

		/**
		 * Volatile so that a CANCELLED written by another thread is seen by the running load or
		 * save.
		 */
		public volatile State state = State.PENDING;
		/**
		 * When the loaded copy was saved, in milliseconds since the epoch.
		 */
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader()
		{
		}

		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		public void load(Context context, String filename) throws IOException
		{
			if (start())
			{
				// When the file is absent, openFileInput throws FileNotFoundException, which is an
				// IOException. The state is set to FAILED and the exception is rethrown, and
				// AudioEntry.load turns it into null.
				try (InputStream input = context.openFileInput(filename);
					ObjectInputStream in = new ObjectInputStream(input))
				{
					// The values are read in the order save wrote them: the long first, then the
					// object.
					long savedAt = in.readLong();
					Playlist loaded = (Playlist)in.readObject();

					// A cancel during reading leaves timestamp and playlist as they were.
					if (finish())
					{
						timestamp = savedAt;
						playlist = loaded;
					}
				}
				catch (ClassNotFoundException | ClassCastException e)
				{
					// A file that holds something other than a Playlist surfaces as an
					// IOException, like any other read failure.
					state = State.FAILED;
					throw new IOException(e);
				}
				catch (IOException e)
				{
					state = State.FAILED;
					throw e;
				}
			}
		}

		public void save(Context context, String filename) throws IOException
		{
			// A loader that is already cancelled returns without writing and without an error.
			if (start())
			{
				try
				{
					// The playlist is serialised to memory first, so the file is opened, which
					// truncates it, only once all the bytes are ready.
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					try (ObjectOutputStream out = new ObjectOutputStream(bytes))
					{
						out.writeLong(System.currentTimeMillis());
						out.writeObject(playlist);
					}

					// A cancel that came while writing leaves the stored file as it was.
					if (state != State.CANCELLED)
					{
						try (FileOutputStream output = context.openFileOutput(filename, Context.MODE_PRIVATE))
						{
							output.write(bytes.toByteArray());
						}
						// finish runs only after the file has been written. A cancel that arrives
						// during the write still leaves the new file in place, with the state
						// CANCELLED.
						finish();
					}
				}
				catch (IOException e)
				{
					state = State.FAILED;
					throw e;
				}
			}
		}

		/**
		 * start and finish leave CANCELLED in place rather than overwriting it.
		 */
		private boolean start()
		{
			if (state == State.CANCELLED)
			{
				return false;
			}
			state = State.RUNNING;
			return true;
		}

		private boolean finish()
		{
			if (state == State.CANCELLED)
			{
				return false;
			}
			state = State.DONE;
			return true;
		}

		public Playlist getPlaylist(Context context)
		{
			return playlist;
		}

		public boolean isPending()
		{
			return state == State.PENDING;
		}

		public boolean isRunning()
		{
			return state == State.RUNNING;
		}

		public boolean isCancelled()
		{
			return state == State.CANCELLED;
		}

		public boolean hasFailed()
		{
			return state == State.FAILED;
		}
	}

	/**
	 * Builds a playlist's tracks from the string arrays of its resources, one track per file.
	 */
	public static class PlaylistExpander
	{
		public String description;
		public String imageUrl;
		public String author;
		public String category;
		private final Playlist playlist;
		private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;

		public PlaylistExpander(String id, String title)
		{
			playlist = new Playlist(id, title);
		}

		/**
		 * Tracks are appended, so a second call adds the files again. The four metadata fields are
		 * copied when expand is called, so they must be set before the call.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			if (state != PlaylistLoader.State.CANCELLED)
			{
				state = PlaylistLoader.State.RUNNING;
				playlist.description = description;
				playlist.imageUrl = imageUrl;
				playlist.author = author;
				playlist.category = category;

				// A cancel between tracks stops the loop, and the tracks added so far are kept.
				for (int i = 0; i < files.length && state != PlaylistLoader.State.CANCELLED; i++)
				{
					// A missing title falls back to the file path, and a missing description or
					// track type falls back to "". With three files and two titles, the third
					// track is titled files[2].
					playlist.tracks.add(new AudioItem(
						item(titles, i, files[i]),
						files[i],
						item(descriptions, i, ""),
						item(trackTypes, i, "")));
				}

				if (state != PlaylistLoader.State.CANCELLED)
				{
					state = PlaylistLoader.State.DONE;
				}
			}
			return this;
		}

		private static String item(String[] values, int index, String fallback)
		{
			// A null array, or one shorter than files, gives the fallback instead of throwing.
			return (values != null && index < values.length) ? values[index] : fallback;
		}

		public Playlist getPlaylist()
		{
			return playlist;
		}

		public void cancel()
		{
			state = PlaylistLoader.State.CANCELLED;
		}

		public boolean isPending()
		{
			return state == PlaylistLoader.State.PENDING;
		}

		public boolean isRunning()
		{
			return state == PlaylistLoader.State.RUNNING;
		}

		public boolean isCancelled()
		{
			return state == PlaylistLoader.State.CANCELLED;
		}
	}
}
