/*
 * Passes a metadata task's outcome for one item to Audio446467: a result goes to showTrackInfo
 * with the stored item, and an error may store the page text.
 */
package com.belvito.ostcintasucimp3;

final class Audio446467MetadataCallback implements MetadataTask.ResultCallback { 
        final Audio446467 owner;
        final AudioItem item;
        
        Audio446467MetadataCallback(Audio446467 audio446467, AudioItem audioitem) {
            owner = audio446467;
            item = audioitem;
        }
    
        @Override
        public final void onResult(com.belvito.ostcintasucimp3.TrackInfo2 trackinfo) {
            owner.showTrackInfo(item, trackinfo);
        }
    
        @Override
        public final void onError(String s, int i) {
            switch (i) {
            // The default label comes first, but a switch matches by value, so codes -1 and -3
            // still store the text in lastBadHtml, and any other code returns without storing.
            default:
                return;
                
            case -1:
            case -3:
                owner.lastBadHtml = s;
                return;
            }
        }
    
    }
