package com.torlavo.kpopringtones.notificationskpopmobile;

import com.torlavo.kpopringtones.notificationskpopmobile.CacheItem.CacheState;

/**
 * Told by an AudioCacheMap each time the state of one of its entries changes.
 */
public interface CacheListener {
    void onStatusChanged(String key, CacheState status);
}
