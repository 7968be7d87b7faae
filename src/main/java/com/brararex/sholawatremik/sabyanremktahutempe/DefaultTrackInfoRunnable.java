/*
 * Fills the track-info fields of Audio327159 with the item's own title and path and blanks the
 * genre, album, artist and comment. It then swaps the fetch-progress dialog for the track-info
 * dialog.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

final class DefaultTrackInfoRunnable
  implements Runnable
{
  private final Audio327159 audio;
  private final AudioItem item;

  DefaultTrackInfoRunnable(Audio327159 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // The progress dialog and pending request are cleared first, so nothing else refills these
    // fields.
    this.audio.removeDialog(AudioActivity.DIALOG_FETCH_TRACK_INFO);
    this.audio.clearTrackInfoRequest();
    this.audio.resetTrackInfoEditor();
    this.audio.infoTitle = this.item.title;
    this.audio.infoGenre = "";
    this.audio.infoAlbum = "";
    this.audio.infoArtist = "";
    this.audio.infoComment = "";
    this.audio.infoPath = this.item.path;
    this.audio.updateTrackInfoFields();
    // The loaded flag is set only after the fields are pushed to the view, and before the dialog
    // is shown.
    this.audio.trackInfoLoaded = true;
    this.audio.showDialog(AudioActivity.DIALOG_TRACK_INFO);
  }
}
