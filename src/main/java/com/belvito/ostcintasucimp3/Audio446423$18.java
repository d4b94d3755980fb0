package com.belvito.ostcintasucimp3;

final class Audio446423$18
  implements Runnable
{
  final Audio446423 this$0;
  final AudioItem val$item;

  Audio446423$18(Audio446423 activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }

  @Override
  public final void run()
  {
    // Fallback with no details: every detail field is blanked so dialog 2 shows only this item's
    // title and description.
    this$0.removeDialog(3);
    this$0.trackInfoTask = null;
    this$0.pendingItem = null;
    this$0.trackInfoTitle = val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
