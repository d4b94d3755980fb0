/*
 * Handles the end of a track-info lookup for one item on Audio446433. It removes dialog 3, nulls
 * pendingTask and pendingItem, copies title and description from the item and shows dialog 2.
 */
package com.belvito.ostcintasucimp3;

final class Audio446433TrackInfoCallback implements TrackInfoCallback
{
    final Audio446433 owner;
    final AudioItem item;

    Audio446433TrackInfoCallback(final Audio446433 owner, final AudioItem ai)
    {
        this.owner = owner;
        this.item = ai;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        this.owner.removeDialog(3);
        this.owner.pendingTask = null;
        this.owner.trackInfoTitle = this.item.title;
        // When trackInfo is null, artist, album and year are set to empty strings instead.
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
        this.owner.trackInfoDescription = this.item.description;
        // Scroll position returns to 0 for each item shown.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.pendingItem = null;
        this.owner.showDialog(2);
    }
}
