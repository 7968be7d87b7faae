/*
 * Maps each track URI to a CacheItem, is serialized whole into an app-private file and is read
 * back by load. Every read and write of the items holds the map's own lock, serialization through
 * writeObject included. Setters create an item for an unknown key, while getters answer for one
 * without adding it. Changing a path deletes the file at the old path on a FileDeleteTask and
 * tells the delete listener. Both listeners are transient, so a loaded map has none until they are
 * set again.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The tracks of one cache file, keyed by URI, each with its local path, status, progress and
 * ready flag. It is saved and read back whole; the listeners are not saved. Its methods may be
 * called from any thread.
 */
public class AudioCacheMap implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Told, on the main thread, of each file the map deletes and whether it was deleted.
	 */
	public interface DeleteListener
	{
		void onDelete(String key, String filePath, boolean success);
	}

	/**
	 * Built with no delete listener, so deletions made through it report to no one.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	public transient StatusListener statusListener;
	public transient DeleteListener deleteListener;
	/**
	 * The only state that is saved; private, so all access goes through the locked methods below.
	 */
	private final HashMap<String, CacheItem> items = new HashMap<>();

	public AudioCacheMap(DeleteListener deleteListener)
	{
		this.deleteListener = deleteListener;
	}

	/**
	 * Reads the map saved in the app's private file of that name.
	 *
	 * @throws java.io.FileNotFoundException when no such file was saved.
	 */
	public static AudioCacheMap load(Context context, String filename) throws IOException
	{
		try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename)))
		{
			return (AudioCacheMap)in.readObject();
		}
		catch (ClassNotFoundException | ClassCastException e)
		{
			// A file holding some other class also ends up as IOException, while
			// FileNotFoundException from openFileInput passes through unchanged for callers to
			// tell apart.
			throw new IOException(e);
		}
	}

	/**
	 * Writes the map to the app's private file of that name (getFileStreamPath), replacing it
	 * only once the whole map is written out.
	 */
	public void save(Context context, String filename) throws IOException
	{
		// Serialized into memory first, so a failure in writeObject throws before openFileOutput
		// truncates the existing file.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		try (ObjectOutputStream out = new ObjectOutputStream(bytes))
		{
			out.writeObject(this);
		}

		try (FileOutputStream output = context.openFileOutput(filename, Context.MODE_PRIVATE))
		{
			output.write(bytes.toByteArray());
		}
	}

	/**
	 * Synchronized so the items can't change while they are being written.
	 */
	private synchronized void writeObject(ObjectOutputStream out) throws IOException
	{
		out.defaultWriteObject();
	}

	/**
	 * Downloads go to the app's cache directory, which Android hands to the process as
	 * java.io.tmpdir.
	 */
	public String getCacheDir()
	{
		return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
	}

	/**
	 * The file a URI is downloaded to: the last segment of its path after the hash of the whole
	 * URI, so tracks of one name at different addresses get files of their own.
	 */
	public String getDownloadPath(String uri)
	{
		String name = Uri.parse(uri).getLastPathSegment();

		if (name == null)
		{
			name = "audio";
		}

		name = Integer.toHexString(uri.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
		return new File(getCacheDir(), name).getPath();
	}

	/**
	 * Takes in the other map's items; where both have an item, the other's replaces this one's,
	 * and a file of this one's item that the other's item does not use is deleted.
	 */
	public void mergeFrom(AudioCacheMap other)
	{
		Map<String, CacheItem> incoming;

		// Copied under the other map's lock, then applied under this one's, so the two locks are
		// never held together.
		synchronized (other)
		{
			incoming = new HashMap<>(other.items);
		}

		for (Map.Entry<String, CacheItem> entry : incoming.entrySet())
		{
			CacheItem from = entry.getValue();

			synchronized (this)
			{
				CacheItem item = item(entry.getKey());
				// Field values are copied, so this map never shares CacheItem objects with the
				// other.
				replacePath(entry.getKey(), item, from.path);
				item.status = from.status;
				item.progress = from.progress;
				item.ready = from.ready;
			}
		}
	}

	public synchronized void setProgress(String key, int progress)
	{
		item(key).progress = progress;
	}

	/**
	 * Every call is passed on to the status listener, also when the status stays the same.
	 */
	public void setStatus(String key, CacheItem.Status status)
	{
		synchronized (this)
		{
			item(key).status = status;
		}

		// Read once into a local and called outside the lock, so the listener runs without holding
		// the map's lock.
		StatusListener listener = statusListener;

		if (listener != null)
		{
			listener.onStatusChanged(key, status);
		}
	}

	public synchronized void setReady(String key, boolean isReady)
	{
		item(key).ready = isReady;
	}

	/**
	 * A file the key had at another path is deleted.
	 */
	public synchronized void setPath(String key, String path)
	{
		replacePath(key, item(key), path);
	}

	/**
	 * @return The local path of the key, or an empty string when it has none.
	 */
	public synchronized String getPath(String key)
	{
		CacheItem item = items.get(key);
		return (item != null ? item.path : "");
	}

	/**
	 * @return The status of the key; READY when the map has no item for it.
	 */
	public synchronized CacheItem.Status getStatus(String key)
	{
		return getItem(key).status;
	}

	/**
	 * @return The item of the key, or an empty item when the map has none.
	 */
	public synchronized CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		return (item != null ? item : CacheItem.empty());
	}

	public synchronized boolean hasEntry(String key)
	{
		return items.containsKey(key);
	}

	/**
	 * Whether the map keeps a downloaded file for the key: its ready flag is set.
	 */
	public synchronized boolean isTracked(String key)
	{
		return getItem(key).ready;
	}

	/**
	 * The item of the key, added when the map has none. Callers hold the lock.
	 */
	private CacheItem item(String key)
	{
		// Every setter goes through here, so setting progress, status or ready on an unknown key
		// adds it and makes hasEntry true.
		CacheItem item = items.get(key);

		if (item == null)
		{
			item = new CacheItem();
			items.put(key, item);
		}

		return item;
	}

	/**
	 * Sets the item's path; an existing file at its old, different path is deleted in the
	 * background and reported to the delete listener. Callers hold the lock.
	 */
	private void replacePath(final String key, CacheItem item, String path)
	{
		final String oldPath = item.path;
		// A null path is stored as an empty one, and an empty old path never leads to a deletion.
		item.path = (path != null ? path : "");

		// Example: going from "/c/a.mp3" to "/c/b.mp3" deletes a.mp3 if it exists; setting the
		// same path again deletes nothing.
		if (oldPath.length() > 0 && !oldPath.equals(item.path) && new File(oldPath).exists())
		{
			new FileDeleteTask(new FileDeleteTask.Callback()
			{
				@Override
				public void onComplete(boolean success)
				{
					// Read when the deletion finishes, so the listener set at that moment is the
					// one told.
					DeleteListener listener = deleteListener;

					if (listener != null)
					{
						listener.onDelete(key, oldPath, success);
					}
				}
			}).execute(oldPath);
		}
	}
}
