/*
 * Runnable that shows dialog 2 for one item with only its title and description, blanking the
 * other track-info fields.
 */
package com.belvito.ostcintasucimp3;

final class Audio446433TrackInfoReset implements Runnable
{
    final Audio446433 owner;
    final AudioItem item;

    Audio446433TrackInfoReset(final Audio446433 owner, final AudioItem ai)
    {
        this.owner = owner;
        this.item = ai;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        Audio446433.resetTrackInfo(this.owner);
        Audio446433.prepareTrackInfoDialog(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Called after all six fields are written and before showingTrackInfo is raised;
        // resetTrackInfo and prepareTrackInfoDialog run before the fields.
        Audio446433.refreshTrackInfoViews(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
