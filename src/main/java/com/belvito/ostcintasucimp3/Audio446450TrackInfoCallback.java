/*
 * Fills Audio446450's track info fields from a finished lookup for one item, removes dialog 3,
 * clears trackInfoTask and pendingItem, and opens dialog 2.
 */
package com.belvito.ostcintasucimp3;

final class Audio446450TrackInfoCallback
    implements TrackInfoCallback
{

    final Audio446450 owner;
    final AudioItem item;

    Audio446450TrackInfoCallback(Audio446450 audio446450, AudioItem audioitem)
    {
        owner = audio446450;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // A null result still opens dialog 2, with artist, album and year set to empty strings
        // while title and description come from the item.
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // trackInfoScrollY goes back to 0 for every item shown.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(2);
    }
}
