/*
 * Passes a metadata task's outcome for one item to Audio446450: a result goes to showTrackInfo,
 * and error codes -3 and -1 store the page text in lastBadHtml.
 */
package com.belvito.ostcintasucimp3;

final class Audio446450MetadataCallback
    implements MetadataTask.ResultCallback
{

    final Audio446450 owner;
    final AudioItem item;

    Audio446450MetadataCallback(Audio446450 audio446450, AudioItem audioitem)
    {
        owner = audio446450;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackInfo2 trackinfo2)
    {
        owner.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        switch (errorCode)
        {
        // The default label comes first, but a switch matches by value, so -3 and -1 still reach
        // the store below.
        default:
            return;

        case -3: 
        case -1: 
            owner.lastBadHtml = html;
            break;
        }
    }
}
