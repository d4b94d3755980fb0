/*
 * Completes a track-info lookup for one item on Audio446437. It removes dialog 3, stops blinking
 * and resets the views, then fills the fields from the result and the item. It updates the views
 * and shows dialog 2.
 */
package com.belvito.ostcintasucimp3;

final class Audio446437TrackInfoCallback
    implements TrackInfoCallback
{
    final Audio446437 owner;
    final AudioItem item;

    Audio446437TrackInfoCallback(Audio446437 audio, AudioItem item)
    {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.stopBlinking();
        owner.resetTrackInfoViews();
        owner.trackInfoTitle = item.title;
        // A null result sets artist, album and year to empty strings.
        if(trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The views are updated only once every field is assigned.
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
