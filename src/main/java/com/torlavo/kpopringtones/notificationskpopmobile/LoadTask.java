package com.torlavo.kpopringtones.notificationskpopmobile;

import com.torlavo.kpopringtones.notificationskpopmobile.CacheItem.CacheState;

/**
 * The cache lookup that AudioCacheMap holds and AudioCacheService hands on to it. Keys are the
 * remote uris of the tracks; paths are files in the cache folder.
 */
public interface LoadTask {
    String getCachePath();

    void setListener(CacheListener l);

    void setItemVersion(String key, int version);

    void setItemVersionStatus(String key, int version, CacheState status);

    void setStatus(String key, CacheState status);

    void setFilePath(String key, String filePath);

    void setFlag(String key, boolean flag);

    CacheItem getItem(String key);

    boolean contains(String key);

    boolean isCached(String key);

    CacheState getStatus(String key);

    String getFilePath(String key);

    String getCacheKey(String filePath);

    String getTempPath(String key);
}
