/*
 * Runnable bound to one Audio446463 and item. It clears the trackInfoTask and pendingItem
 * references, fills the track-info fields and then shows dialog 2.
 */
package com.belvito.ostcintasucimp3;

final class Audio446463TrackInfoReset
  implements Runnable
{
  final Audio446463 owner;
  final AudioItem audioItem;

  Audio446463TrackInfoReset(Audio446463 owner, AudioItem item)
  {
    this.owner = owner;
    this.audioItem = item;
  }
  
  @Override
  public final void run()
  {
    // Shows dialog 2 with the item's title and description, leaving every other track field empty.
    this.owner.removeDialog(3);
    this.owner.trackInfoTask = null;
    this.owner.pendingItem = null;
    this.owner.trackInfoTitle = this.audioItem.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.audioItem.description;
    // The scroll offset goes back to 0 for each item shown.
    this.owner.trackInfoScrollY = 0;
    // As in Audio446463TrackInfoCallback, the flag is set before showDialog(2).
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
