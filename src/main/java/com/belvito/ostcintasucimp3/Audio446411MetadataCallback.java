/*
 * Relays a metadata request's outcome for one item back to Audio446411. A result goes through its
 * static accessor together with the item, and error text is kept only for codes -3 and -1.
 */
package com.belvito.ostcintasucimp3;

final class Audio446411MetadataCallback implements MetadataTask.ResultCallback
{
    Audio446411MetadataCallback(Audio446411 audio, AudioItem audioItem)
    {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo2 trackinfo2)
    {
        Audio446411.access$3300(audio, item, trackinfo2);
    }

    @Override
    public final void onError(String s, int i)
    {
        if(i != -3 && i != -1)
        {
            return;
        }
        audio.lastBadHtml = s;
    }

    final Audio446411 audio;
    final AudioItem item;
}
