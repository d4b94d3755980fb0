package com.belvito.ostcintasucimp3;

// Implemented by AudioCacheService, which tells its StatusListener of every cache state change.
public interface AudioCacheController
{
    interface StatusListener
    {
        void setStatus(String uri, CacheItem.CacheState state);
    }
}
