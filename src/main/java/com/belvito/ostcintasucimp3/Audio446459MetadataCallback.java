/*
 * Downloader.ResultListener bound to one Audio446459 and one item. A result is passed on together
 * with that item, and an error can record its html on the activity.
 */
package com.belvito.ostcintasucimp3;

final class Audio446459MetadataCallback implements Downloader.ResultListener
{
  final Audio446459 activity;
  final AudioItem item;

  Audio446459MetadataCallback(Audio446459 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(DownloadResult result)
  {
    // The activity is passed as an argument because showTrackInfo is called here as a static
    // method.
    Audio446459.showTrackInfo(this.activity, this.item, result);
  }

  @Override
  public final void onError(String html, int code)
  {
    // Only codes -3 and -1 keep the returned HTML; other codes are ignored.
    if ((code != -3) && (code != -1))
      return;
    this.activity.lastBadHtml = html;
  }
}
