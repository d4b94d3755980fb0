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
    public final void onTrackInfoLoaded(TrackInfo info)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        com.belvito.ostcintasucimp3.Audio446427.access$5300(owner);
        owner.trackInfoTitle = item.title;
        // Without info, artist, album and year are set empty so values from the previous track do
        // not show.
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
        com.belvito.ostcintasucimp3.Audio446427.access$5100(owner);
        // showingTrackInfo is set before showDialog(2).
        owner.showingTrackInfo = true;
        com.belvito.ostcintasucimp3.Audio446427.access$5500(owner);
        owner.showDialog(2);
    }
}
