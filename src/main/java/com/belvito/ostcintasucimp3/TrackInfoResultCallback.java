/*
 * Passes a MetadataTask result to owner.showTrackInfo with the stored item; on error it keeps the
 * returned HTML in owner.lastBadHtml only for codes -3 and -1.
 */
package com.belvito.ostcintasucimp3;

final class TrackInfoResultCallback implements MetadataTask.ResultCallback
{
	final Audio446419 owner;
	
	 final AudioItem item;
	 
    TrackInfoResultCallback(Audio446419 activity, AudioItem item)
    {
        owner = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo)
    {        
    	owner.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
      if (-5 == errorCode)
        return;      
      // default sits among the return cases, so every code other than -3 and -1 is ignored, the
      // same as the early -5 return.
      switch (errorCode)
      {
      case -4:
      case -2:
      default:
    	  return;        
      case -3:        
      case -1:   	  
        this.owner.lastBadHtml = html;
      }
    }   
}
