/*
 * Relays one item's metadata result to Audio446437.showTrackInfo. On error, only codes -3 and -1
 * store the text in lastBadHtml.
 */
package com.belvito.ostcintasucimp3;

final class Audio446437MetadataCallback implements MetadataTask.ResultCallback
{
    final Audio446437 owner;
    final AudioItem item;

    Audio446437MetadataCallback(Audio446437 audio, AudioItem item)
    {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onError(String s, int i)
    {
        if (i == -3 || i == -1)
            owner.lastBadHtml = s;
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo)
    {
        owner.showTrackInfo(item, trackInfo);
    }
}
