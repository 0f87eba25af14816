package com.mivorio.dev455392.app675995;

/**
 * One entry of an {@link AudioCacheMap}: where a uri's file is kept and how its download stands.
 */
public class CacheItem {

    public enum CacheState {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String path = "";
    public boolean downloaded;
    public int progress;
    public CacheState state = CacheState.READY;

    /**
     * An item for a uri the cache does not know.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
