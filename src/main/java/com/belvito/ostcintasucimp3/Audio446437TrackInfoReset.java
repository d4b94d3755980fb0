/*
 * Runnable that removes dialog 3, stops blinking and resets the views. It then sets title and
 * description from the item, leaves the other fields empty, updates the views and shows dialog 2.
 */
package com.belvito.ostcintasucimp3;

final class Audio446437TrackInfoReset
    implements Runnable
{
    final Audio446437 owner;
    final AudioItem item;

    Audio446437TrackInfoReset(Audio446437 audio, AudioItem item)
    {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.stopBlinking();
        owner.resetTrackInfoViews();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
