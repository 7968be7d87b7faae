/*
 * Completes a track info lookup for Audio306833. It drops the fetch dialog and cancels the fetch,
 * then writes title and description from the item and artist, album and genre from the result.
 * Finally it pushes the fields into the dialog state and shows a freshly built dialog.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

/**
 * Fills the activity's track info fields from a lookup result and shows dialog 2.
 */
final class Audio306833TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio306833 outer;
  final AudioItem item;

  Audio306833TrackInfoCallback(Audio306833 activity, AudioItem trackItem)
  {
    this.outer = activity;
    this.item = trackItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.outer.removeDialog(AudioActivity.DIALOG_FETCH_TRACK_INFO);
    this.outer.cancelTrackInfoTimeout();
    this.outer.infoTitle = this.item.title;
    // A null result shows empty artist, album and genre instead of failing.
    if (trackInfo != null)
    {
      this.outer.infoArtist = trackInfo.artist;
      this.outer.infoAlbum = trackInfo.album;
      this.outer.infoGenre = trackInfo.genre;
    }
    else
    {
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoGenre = "";
    }
    // The comment is always cleared, whatever the lookup returned.
    this.outer.infoComment = "";
    // Unlike the sibling pages, the sixth field takes the item's description, not its path.
    this.outer.infoDescription = this.item.description;
    this.outer.updateTrackInfoDialog();
    // Set before the dialog is rebuilt, so it reflects the shown info.
    this.outer.trackInfoShown = true;
    // Removing the cached dialog first makes showDialog build it again from the fields just set.
    this.outer.resetTrackInfoDialog();
    this.outer.showDialog(AudioActivity.DIALOG_TRACK_INFO);
  }
}
