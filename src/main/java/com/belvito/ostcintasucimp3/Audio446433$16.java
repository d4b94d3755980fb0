package com.belvito.ostcintasucimp3;

final class Audio446433$16 implements MetadataTask
.ResultCallback
{
    final Audio446433 this$0;
    final AudioItem val$ai;

    Audio446433$16(final Audio446433 this$0, final AudioItem ai)
    {
        this.this$0 = this$0;
        this.val$ai = ai;
    }

    /**
     * Only error codes -1 and -3 keep the HTML; every other code is dropped.
     */
    @Override
    public final void onError(final String lastBadHtml, final int n)
    {
        switch (n)
        {
        default:
            break;
        case -3:
        case -1:
            this.this$0.lastBadHtml = lastBadHtml;
        }
    }

    @Override
    public final void onResult(final TrackInfo2 trackInfo2)
    {
        this.this$0.showTrackInfo(this.val$ai, trackInfo2);
    }
}
