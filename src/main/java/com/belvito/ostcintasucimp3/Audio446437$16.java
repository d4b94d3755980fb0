package com.belvito.ostcintasucimp3;

/**
 * Routes the metadata task result for one item back to its owning screen.
 */
final class Audio446437$16 implements MetadataTask.ResultCallback
{
    final Audio446437 owner;
    final AudioItem val$item;

    Audio446437$16(Audio446437 audio, AudioItem item)
    {
        owner = audio;
        val$item = item;
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 record the text. Other codes are ignored.
        if (i == -3 || i == -1)
            owner.lastBadHtml = s;
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo)
    {
        owner.showTrackInfo(val$item, trackInfo);
    }
}
