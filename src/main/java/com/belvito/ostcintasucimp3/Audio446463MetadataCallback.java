/*
 * Passes a metadata task's outcome for one item to Audio446463: a result goes to showTrackInfo
 * with the stored item, and statuses -3 and -1 store the page text in lastBadHtml.
 */
package com.belvito.ostcintasucimp3;

final class Audio446463MetadataCallback
  implements MetadataTask.ResultCallback
{
  final Audio446463 owner;
  final AudioItem audioItem;

  Audio446463MetadataCallback(Audio446463 owner, AudioItem item)
  {
    this.owner = owner;
    this.audioItem = item;
  }
  
  @Override
  public final void onResult(TrackInfo2 info)
  {
    this.owner.showTrackInfo(this.audioItem, info);
  }
  
  @Override
  public final void onError(String html, int status)
  {
    if ((status == -3) || (status == -1)) {
      this.owner.lastBadHtml = html;
    }
  }
}
