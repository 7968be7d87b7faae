/*
 * Package-private single-method callback that delivers a TrackInfo once its tags have been read.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

/**
 * Receives the tags read for a track, on the main thread.
 */
interface TrackInfoCallback
{
	void onTrackInfo(TrackInfo info);
}
