/*
 * Plain serialisable record of one track, stored inside Playlist files. The fixed serialVersionUID
 * keeps stored files readable after compatible changes to the class.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

import java.io.Serializable;

/**
 * One track of a playlist: its title, its path (a URL or a local file), a description and the
 * track type given by the playlist's resources.
 */
public class AudioItem implements Serializable
{
	private static final long serialVersionUID = 1L;

	public String title;
	public String path;
	public String description;
	public String trackType;

	public AudioItem(String title, String path, String description, String trackType)
	{
		this.title = title;
		this.path = path;
		this.description = description;
		this.trackType = trackType;
	}
}
