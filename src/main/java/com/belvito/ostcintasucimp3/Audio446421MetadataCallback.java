package com.belvito.ostcintasucimp3;

/**
 * Shows the loaded track details, or keeps the error message for some error codes.
 */
final class Audio446421MetadataCallback implements MetadataTask.ResultCallback {
  final Audio446421 owner;

  final AudioItem item;

  Audio446421MetadataCallback(Audio446421 paramAudio446421, AudioItem paramAudioItem) {
    this.owner = paramAudio446421;
    this.item = paramAudioItem;
  }

  @Override
  public final void onResult(TrackInfo2 result) {
    this.owner.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String message, int error) {
    switch(error) {
      case -3:
      case -1:
        this.owner.lastBadHtml = message;
        break;
    }
  }

}
