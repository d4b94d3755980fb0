package com.belvito.ostcintasucimp3;

/**
 * Used when no track info can be fetched. Only the item's title and description are shown, and
 * every fetched field is cleared.
 */
final class Audio446437$18
    implements Runnable
{
    final Audio446437 owner;
    final AudioItem val$item;

    Audio446437$18(Audio446437 audio, AudioItem item)
    {
        owner = audio;
        val$item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.stopBlinking();
        owner.resetTrackInfoViews();
        owner.trackInfoTitle = val$item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = val$item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
