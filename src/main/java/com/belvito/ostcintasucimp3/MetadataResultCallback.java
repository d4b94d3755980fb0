/*
 * Passes a metadata task's outcome for one item to its owner: a result goes to showTrackInfo, and
 * error codes -3 and -1 store the message in lastBadHtml.
 */
package com.belvito.ostcintasucimp3;

final class MetadataResultCallback implements MetadataTask.ResultCallback
{
    final Audio446427 owner;
    final AudioItem item;
    MetadataResultCallback(Audio446427 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 info)
    {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Any other error code is ignored.
        switch (i)
        {
        case -3: 
        case -1: 
            owner.lastBadHtml = s;
            break;
        }
    }
}
