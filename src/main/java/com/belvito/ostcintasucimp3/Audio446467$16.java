package com.belvito.ostcintasucimp3;

/**
 * Passes metadata results to Audio446467 for the audio item captured at creation.
 */
final class Audio446467$16 implements MetadataTask.ResultCallback { 
        final Audio446467 this$0;
        final AudioItem val$audioItem;
        
        Audio446467$16(Audio446467 audio446467, AudioItem audioitem) {
            this$0 = audio446467;
            val$audioItem = audioitem;
        }
    
        @Override
        public final void onResult(com.belvito.ostcintasucimp3.TrackInfo2 trackinfo) {
            this$0.showTrackInfo(val$audioItem, trackinfo);
        }
    
        @Override
        public final void onError(String s, int i) {
            switch (i) {
            default:
                return;
                
            // Only codes -1 and -3 keep the error text, in lastBadHtml; all other codes are
            // ignored.
            case -1:
            case -3:
                this$0.lastBadHtml = s;
                return;
            }
        }
    
    }
