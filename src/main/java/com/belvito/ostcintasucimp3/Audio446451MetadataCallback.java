/*
 * Passes a metadata task's outcome for one item to Audio446451: a result goes to showTrackInfo,
 * and statuses -3 and -1 store the page text.
 */
package com.belvito.ostcintasucimp3;

final class Audio446451MetadataCallback implements MetadataTask.ResultCallback {
  final Audio446451 outer;
  final AudioItem item;
  Audio446451MetadataCallback(final Audio446451 outer, final AudioItem item) {
    this.outer = outer;
    this.item = item;
  }
  @Override
  public final void onError(final String incomprehensibleHTMLPage, final int metadataTaskStatus) {
    // With no default label, any other status falls out of the switch with nothing stored.
    switch (metadataTaskStatus) {
      case -3:
      case -1: {
        this.outer.lastBadHtml = incomprehensibleHTMLPage;
        break;
      }
    }
  }
  @Override
  public final void onResult(final TrackInfo2 trackInfo) {
    this.outer.showTrackInfo(this.item, trackInfo);
  }
}
