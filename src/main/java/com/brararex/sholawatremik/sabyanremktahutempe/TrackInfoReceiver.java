/*
 * Callback that takes fetched TrackInfo for an item and fills the track-info fields of Audio327159
 * with it. It then replaces the progress dialog with the track-info dialog.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

final class TrackInfoReceiver
  implements TrackInfoCallback
{
  private final Audio327159 audio;
  private final AudioItem item;

  TrackInfoReceiver(Audio327159 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.audio.removeDialog(AudioActivity.DIALOG_FETCH_TRACK_INFO);
    this.audio.clearTrackInfoRequest();
    this.audio.infoTitle = this.item.title;
    // A null info gives empty artist, album and genre; the title and path always come from the
    // item, and the comment is always blank.
    if (info != null)
    {
      this.audio.infoArtist = info.artist;
      this.audio.infoAlbum = info.album;
      this.audio.infoGenre = info.genre;
    }
    else
    {
      this.audio.infoArtist = "";
      this.audio.infoAlbum = "";
      this.audio.infoGenre = "";
    }
    this.audio.infoComment = "";
    this.audio.infoPath = this.item.path;
    this.audio.updateTrackInfoFields();
    this.audio.trackInfoLoaded = true;
    // Here the editor is reset after the fields are filled, unlike the default runnable, which
    // resets it first.
    this.audio.resetTrackInfoEditor();
    this.audio.showDialog(AudioActivity.DIALOG_TRACK_INFO);
  }
}
