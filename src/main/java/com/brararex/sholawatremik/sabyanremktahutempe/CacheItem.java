/*
 * Mutable serialisable state of one cached track, as the cache's maps hold it. empty gives the
 * defaults of a track that was never seen: an empty path, READY, zero progress and not ready.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

import java.io.Serializable;

/**
 * One downloadable track of an audio cache: where its file is kept, what is being done with it,
 * how far its download got and whether the file is there to play.
 */
public class CacheItem implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * READY means nothing is in progress: a cached track that was asked for again, a deleted one
	 * and one never downloaded are all READY, and the ready flag tells whether the file is there.
	 */
	public enum Status
	{
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR
	}

	public String path = "";
	public Status status = Status.READY;
	public int progress;
	/**
	 * Tells whether the file is there to play; the status alone does not tell this.
	 */
	public boolean ready;

	/**
	 * The item of a track the cache knows nothing about.
	 */
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
