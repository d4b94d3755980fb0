package com.belvito.ostcintasucimp3;

/**
 * Result callback for one item's metadata request.
 */
final class Audio446423$16
  implements MetadataTask.ResultCallback
{
  final Audio446423 this$0;
  final AudioItem val$item;

  Audio446423$16(Audio446423 activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }

  @Override
  public final void onResult(TrackInfo2 data)
  {
    this$0.showTrackInfo(val$item, data);
  }

  @Override
  public final void onError(String html, int code)
  {
    // the response is only kept for error codes -3 and -1
    if (code != -3 && code != -1)
    {
      return;
    }
    // Other codes leave the previously kept response in place.
    this$0.lastBadHtml = html;
  }
}
