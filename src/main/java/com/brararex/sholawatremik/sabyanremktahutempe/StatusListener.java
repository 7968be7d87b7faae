/*
 * Callback that receives an item's key and its new CacheItem.Status.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

/**
 * Told each time an audio cache sets the status of one of its items.
 */
public interface StatusListener
{
	void onStatusChanged(String key, CacheItem.Status status);
}
