package com.torlavo.kpopringtones.notificationskpopmobile;

import android.os.Environment;

/**
 * Cache settings read by AudioCacheService and by the screens' cache tasks. The app has no
 * settings screen for them, so each keeps its default.
 */
public final class CachePreferences {
    private CachePreferences()
    {
    }

    /**
     * True: a downloaded entry stays marked as cached while its file exists.
     */
    public static boolean isCacheEnabled()
    {
        return true;
    }

    /**
     * False: entries left QUEUED are downloaded only when asked for again.
     */
    public static boolean isAutoDownloadEnabled()
    {
        return false;
    }

    /**
     * The cache folder is on external storage, which can be written while it is mounted.
     */
    public static boolean isStorageWritable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
