/*
 * Callback for one item's metadata request on Audio446423. A result is handed, with the item, to
 * showTrackInfo, and the error path may record the returned html in lastBadHtml.
 */
package com.belvito.ostcintasucimp3;

final class Audio446423MetadataCallback
  implements MetadataTask.ResultCallback
{
  final Audio446423 owner;
  final AudioItem item;

  Audio446423MetadataCallback(Audio446423 activity, AudioItem item)
  {
    owner = activity;
    this.item = item;
  }

  @Override
  public final void onResult(TrackInfo2 data)
  {
    owner.showTrackInfo(item, data);
  }

  @Override
  public final void onError(String html, int code)
  {
    // the response is only kept for error codes -3 and -1
    if (code != -3 && code != -1)
    {
      return;
    }
    owner.lastBadHtml = html;
  }
}
