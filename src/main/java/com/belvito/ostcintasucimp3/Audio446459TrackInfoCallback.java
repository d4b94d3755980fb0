/*
 * Fills Audio446459's track info fields from a finished lookup for one item, removes dialog 3,
 * clears trackInfoTask and pendingTrackItem, resets the scroll and opens dialog 2.
 */
package com.belvito.ostcintasucimp3;

final class Audio446459TrackInfoCallback implements TrackInfoCallback
{
  final Audio446459 activity;
  final AudioItem item;

  Audio446459TrackInfoCallback(Audio446459 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.trackInfoTask = null;
    this.activity.trackInfoTitle = this.item.title;
    // A null result still opens dialog 2, with artist, album and year set to empty strings while
    // title and description come from the item.
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    // pendingTrackItem is cleared only after every field is set, just before dialog 2 opens.
    this.activity.pendingTrackItem = null;
    this.activity.showDialog(2);
  }
}
