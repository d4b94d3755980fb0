/*
 * Runnable that swaps dialog 3 for dialog 2 and clears trackInfoTask and pendingItem. Only title
 * and description are filled from the item; the other track-info text stays empty and scroll is
 * set to 0.
 */
package com.belvito.ostcintasucimp3;

final class Audio446423TrackInfoReset
  implements Runnable
{
  final Audio446423 owner;
  final AudioItem item;

  Audio446423TrackInfoReset(Audio446423 activity, AudioItem item)
  {
    owner = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    owner.trackInfoTask = null;
    owner.pendingItem = null;
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
