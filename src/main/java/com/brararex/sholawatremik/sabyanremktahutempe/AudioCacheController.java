/*
 * The calls a page makes on AudioCacheService once bound, all keyed by a track's URI: making its
 * cache file current, asking an item's status or local path, and queueing, cancelling or deleting
 * downloads. AudioActivity gets an implementation from the service binder and drops it on
 * disconnect.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

import android.app.PendingIntent;

/**
 * What a bound client may ask of the audio cache. Keys are the URIs of the tracks.
 */
public interface AudioCacheController
{
	void setProgress(String key, int progress);

	void setStatus(String key, CacheItem.Status status);

	void setReady(String key, boolean isReady);

	/**
	 * Downloads the URI into the cache unless its file is already there (or overwrite is set);
	 * autoplayIntent is sent once the download is in. Returns false when it cannot start.
	 */
	boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	/**
	 * Merges the saved cache file of that name into the current cache and deletes the file.
	 */
	void ensureLoaded(String filename);

	/**
	 * Makes the cache file of that name the current one, saving the one it replaces.
	 */
	void setCurrentFilename(String filename);

	/**
	 * Returns whether the download was queued; AudioActivity ignores it.
	 */
	boolean queueDownload(String uri);

	void cancelDownload(String uri);

	/**
	 * Deletes the downloaded file of the key; returns whether the cache had an entry for it.
	 */
	boolean deleteCached(String key);

	CacheItem getCacheItem(String key);

	boolean isDownloaded(String key);

	boolean hasCacheEntry(String key);

	String getLocalPath(String key);
}
