/*
 * Shows track info built from the item alone: it takes the title and description from the item and
 * blanks artist, album, year and the shoutcast field, marks the info as showing, and replaces
 * dialog 3 with dialog 2.
 */
package com.belvito.ostcintasucimp3;

final class ShowTrackInfoRunnable
    implements Runnable
{

    public final void run()
    {
        owner.removeDialog(3);
        Audio446427.access$5300(owner);
        com.belvito.ostcintasucimp3.Audio446427.access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Runs after the fields are set and before showingTrackInfo is raised.
        com.belvito.ostcintasucimp3.Audio446427.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio446427 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio446427 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}
