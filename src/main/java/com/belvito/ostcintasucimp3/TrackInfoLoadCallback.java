/*
 * Handles a finished track-info lookup: it clears the owner's metadataTask and pendingItem, fills
 * the fields from the item and the result, resets scrolling, and replaces dialog 3 with dialog 2.
 */
package com.belvito.ostcintasucimp3;

final class TrackInfoLoadCallback implements TrackInfoCallback
{
    final Audio446427 owner;
    final AudioItem item;
    TrackInfoLoadCallback(Audio446427 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        owner.removeDialog(3);
        owner.metadataTask = null;
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with empty artist, album and year.
        if (null != info) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        }
        else {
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
