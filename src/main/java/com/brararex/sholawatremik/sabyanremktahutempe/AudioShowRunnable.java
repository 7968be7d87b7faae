/*
 * Shows track details once they are ready: it drops the fetch-progress dialog and its timeout,
 * fills the activity's info fields from the AudioItem, and then opens the track-info dialog.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

final class AudioShowRunnable
  implements Runnable
{
  final Audio306833 outer;
  final AudioItem item;

  AudioShowRunnable(Audio306833 activity, AudioItem trackItem)
  {
    this.outer = activity;
    this.item = trackItem;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(AudioActivity.DIALOG_FETCH_TRACK_INFO);
    this.outer.cancelTrackInfoTimeout();
    // Here resetTrackInfoDialog runs before trackInfoShown is set, so it sees the previous value.
    this.outer.resetTrackInfoDialog();
    this.outer.infoTitle = this.item.title;
    // Only the title and description come from the item; the other fields are cleared so nothing
    // from a previous track remains.
    this.outer.infoArtist = "";
    this.outer.infoAlbum = "";
    this.outer.infoGenre = "";
    this.outer.infoComment = "";
    this.outer.infoDescription = this.item.description;
    this.outer.updateTrackInfoDialog();
    this.outer.trackInfoShown = true;
    this.outer.showDialog(AudioActivity.DIALOG_TRACK_INFO);
  }
}
