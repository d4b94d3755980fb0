package com.belvito.ostcintasucimp3;

final class Audio446445$18 implements Runnable {
    final Audio446445 owner;

    final AudioItem item;

    Audio446445$18(final Audio446445 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows dialog 2 with only the item's own title and description. All other fields are
        // blank.
        this.owner.removeDialog(3);
        Audio446445.access$5300(this.owner);
        Audio446445.access$5500(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio446445.access$5100(this.owner);
        final Audio446445 owner = this.owner;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
