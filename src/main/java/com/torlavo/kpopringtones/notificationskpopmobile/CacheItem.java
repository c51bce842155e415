package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * One entry of an AudioCacheMap: the file a remote track is cached in, its cache and playback
 * state, whether its download completed (the flag AudioCacheService sets on download and clears on
 * delete) and its version, which a restart resets to 0.
 */
public class CacheItem {
    public enum CacheState {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        STREAMING,
        PLAYING,
        PAUSED,
        STOPPED
    }

    public String filePath = "";
    public CacheState state = CacheState.NONE;
    public boolean flagged;
    public int version;

    /**
     * The answer for a key that is not in the cache; a new item each time, so changing it changes
     * no map.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
