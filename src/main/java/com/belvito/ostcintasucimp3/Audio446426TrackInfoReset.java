/*
 * Runnable that removes dialog 3 and shows dialog 2 for one item. It sets title and file name from
 * the item, blanks artist, album, genre and comment, and marks trackInfoLoaded.
 */
package com.belvito.ostcintasucimp3;

final class Audio446426TrackInfoReset
	implements Runnable
{

	Audio446426TrackInfoReset(Audio446426 audio446426, AudioItem audioitem)
	{
		owner = audio446426;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audio446426.access$5300(owner);
		Audio446426.access$5500(owner);
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackGenre = "";
		owner.trackComment = "";
		owner.trackFileName = item.fileName;
		Audio446426.access$5100(owner);
		owner.trackInfoLoaded = true;
		owner.showDialog(2);
	}

	final Audio446426 owner;
	final AudioItem item;
}
