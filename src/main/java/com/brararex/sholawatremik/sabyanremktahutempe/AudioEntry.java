/*
 * Lists, loads and extends the user's named playlists, one app-private file each. list rebuilds
 * entries from the file names, while load and add build the same file name from an entry's name,
 * so a name must survive Uri.encode followed by Uri.decode unchanged. add reads the stored
 * playlist through load, appends the item and writes the whole playlist back.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

import android.content.Context;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One of the user's own playlists, kept in an app-private file through Playlist.PlaylistLoader.
 * The file name holds the playlist's name encoded, so any typed name works.
 */
public class AudioEntry
{
	/**
	 * Only app files that start with PREFIX and end with SUFFIX count as playlists; list strips
	 * exactly these two parts to get the encoded name.
	 */
	private static final String PREFIX = "entry_";
	private static final String SUFFIX = ".playlist";

	public final String name;

	public AudioEntry(String name)
	{
		this.name = name;
	}

	/**
	 * The user's playlists, sorted by name.
	 */
	static List<AudioEntry> list(Context context)
	{
		List<String> names = new ArrayList<>();
		for (String file : context.fileList())
		{
			if (file.startsWith(PREFIX) && file.endsWith(SUFFIX))
			{
				// For example "entry_My%20List.playlist" loses its 6-character prefix and its
				// 9-character suffix, and the rest decodes to "My List".
				names.add(Uri.decode(file.substring(PREFIX.length(), file.length() - SUFFIX.length())));
			}
		}
		// The decoded names are sorted in String order, so capital letters come before lower case.
		Collections.sort(names);

		List<AudioEntry> entries = new ArrayList<>();
		for (String name : names)
		{
			entries.add(new AudioEntry(name));
		}
		return entries;
	}

	/**
	 * The stored playlist, or null when this entry has none yet.
	 */
	Playlist load(Context context) throws IOException
	{
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		try
		{
			// Uri.encode also escapes a slash, so every name stays a single file name in the app's
			// files directory.
			loader.load(context, PREFIX + Uri.encode(name) + SUFFIX);
		}
		catch (FileNotFoundException e)
		{
			return null;
		}
		return loader.getPlaylist(context);
	}

	/**
	 * Adds the item to this playlist and saves it, creating the playlist on first use.
	 */
	void add(Context context, AudioItem item) throws IOException
	{
		Playlist playlist = load(context);
		if (playlist == null)
		{
			playlist = new Playlist(name, name);
		}
		// An item that is already in the playlist is appended again, because nothing checks for
		// duplicates.
		playlist.tracks.add(item);
		new Playlist.PlaylistLoader(playlist).save(context, PREFIX + Uri.encode(name) + SUFFIX);
	}

	@Override
	public String toString()
	{
		return name;
	}
}
