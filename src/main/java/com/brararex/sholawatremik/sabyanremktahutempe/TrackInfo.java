/*
 * Plain holder of five tag strings, each starting empty rather than null.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

/**
 * Tags read from a track; a missing tag is an empty string.
 */
public class TrackInfo
{
	public String title = "";
	public String artist = "";
	public String album = "";
	public String genre = "";
	public String year = "";
}
