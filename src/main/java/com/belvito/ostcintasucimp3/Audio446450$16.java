package com.belvito.ostcintasucimp3;

final class Audio446450$16
    implements MetadataTask.ResultCallback
{

    final Audio446450 this$0;
    final AudioItem val$item;

    Audio446450$16(Audio446450 audio446450, AudioItem audioitem)
    {
        this$0 = audio446450;
        val$item = audioitem;
    }

    @Override
    public final void onResult(TrackInfo2 trackinfo2)
    {
        // The result is forwarded together with the item captured at construction.
        this$0.showTrackInfo(val$item, trackinfo2);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Only error codes -3 and -1 keep the returned html in lastBadHtml. All other codes are
        // ignored.
        switch (errorCode)
        {
        default:
            return;

        case -3: 
        case -1: 
            this$0.lastBadHtml = html;
            break;
        }
    }
}
