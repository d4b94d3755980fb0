package com.belvito.ostcintasucimp3;

// One entry of an audio cache map: the cached file of a uri and its state.
public class CacheItem
{
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED }

    /**
     * Name of the file in the cache folder; null or empty while there is none.
     */
    public String fileName;
    public boolean saved;
    public CacheState state = CacheState.NONE;
    public int progress;

    /**
     * A blank entry for a uri the map does not hold.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
