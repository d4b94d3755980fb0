/*
 * Opens dialog 2 for an item without looked-up data, with empty artist, album and year.
 */
package com.belvito.ostcintasucimp3;

final class Audio446459TrackInfoReset implements Runnable
{
  final Audio446459 activity;
  final AudioItem item;

  Audio446459TrackInfoReset(Audio446459 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // These static helpers take the activity as an argument; two of them run before the fields are
    // set, and updateTrackInfoText runs after them, before showingTrackInfo turns true.
    Audio446459.clearTrackInfoState(this.activity);
    Audio446459.prepareTrackInfoPanel(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio446459.updateTrackInfoText(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
