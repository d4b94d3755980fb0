/*
 * Metadata callback bound to one item; onResult sends its TrackInfo2 to showTrackInfo for that
 * item.
 */
package com.belvito.ostcintasucimp3;

final class Audio446433MetadataCallback implements MetadataTask
.ResultCallback
{
    final Audio446433 owner;
    final AudioItem item;

    Audio446433MetadataCallback(final Audio446433 owner, final AudioItem ai)
    {
        this.owner = owner;
        this.item = ai;
    }

    /**
     * Only error codes -1 and -3 keep the HTML; every other code is dropped.
     */
    @Override
    public final void onError(final String lastBadHtml, final int n)
    {
        // default is listed first, yet only -3 and -1 reach the store; a code such as 0 breaks out
        // with lastBadHtml unchanged.
        switch (n)
        {
        default:
            break;
        case -3:
        case -1:
            this.owner.lastBadHtml = lastBadHtml;
        }
    }

    @Override
    public final void onResult(final TrackInfo2 trackInfo2)
    {
        this.owner.showTrackInfo(this.item, trackInfo2);
    }
}
