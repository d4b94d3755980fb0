/*
 * Finishes a track-info lookup for one item on Audio446423. Dialog 3 is removed, trackInfoTask and
 * pendingItem are cleared, and the fields are filled from the result and the item. Scroll is reset
 * and dialog 2 is shown.
 */
package com.belvito.ostcintasucimp3;

final class Audio446423TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio446423 owner;
  final AudioItem item;

  Audio446423TrackInfoCallback(Audio446423 activity, AudioItem item)
  {
    owner = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    owner.removeDialog(3);
    owner.trackInfoTask = null;
    owner.trackInfoTitle = item.title;
    // A null result sets artist, album and year to empty strings.
    if (info != null)
    {
      owner.trackInfoArtist = info.artist;
      owner.trackInfoAlbum = info.album;
      owner.trackInfoYear = info.year;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.pendingItem = null;
    owner.showDialog(2);
  }
}
