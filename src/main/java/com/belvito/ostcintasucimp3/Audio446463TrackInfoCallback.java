/*
 * Fills Audio446463's track info fields from a finished lookup for one item, removes dialog 3,
 * clears trackInfoTask and pendingItem, resets the scroll and opens dialog 2.
 */
package com.belvito.ostcintasucimp3;

final class Audio446463TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio446463 owner;
  final AudioItem audioItem;

  Audio446463TrackInfoCallback(Audio446463 owner, AudioItem item)
  {
    this.owner = owner;
    this.audioItem = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);
    this.owner.trackInfoTask = null;
    this.owner.trackInfoTitle = this.audioItem.title;
    // A null result still opens dialog 2, with artist, album and year set to empty strings while
    // title and description come from the item.
    if (trackInfo != null)
    {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.audioItem.description;
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    // pendingItem is cleared only after every field is set, just before dialog 2 opens.
    this.owner.pendingItem = null;
    this.owner.showDialog(2);
  }
}
