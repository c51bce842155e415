/*
 * Holds one CacheItem per key; every setter creates a missing entry, getters never add one, and no
 * method here removes any. Setters and most getters lock the map itself, the monitor
 * AudioCacheSaver also holds while writing, so a save never sees a setter half applied. The parcel
 * stores the count, then key, path, state name, flag and version per entry, as the saver's file
 * does.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.torlavo.kpopringtones.notificationskpopmobile.CacheItem.CacheState;

import java.io.File;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The entries of the audio cache by key (a track's remote uri), in the cache folder on external
 * storage. It goes to AudioCacheSaver and comes back from AudioCacheLoader as a parcel. Screens'
 * cache tasks read it from a background thread, hence the synchronized methods.
 */
public class AudioCacheMap implements LoadTask, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Insertion order is kept, so parcel, saved file and getCacheKey walk entries in the order
     * keys were first set.
     */
    final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private final String cachePath = new File(Environment.getExternalStorageDirectory(),
            "Android/data/com.torlavo.kpopringtones.notificationskpopmobile/cache").getPath();
    private CacheListener listener;

    @Override
    public final String getCachePath()
    {
        return cachePath;
    }

    @Override
    public final synchronized void setListener(final CacheListener l)
    {
        listener = l;
    }

    /**
     * The entry of key, added when it is missing.
     */
    private CacheItem entry(final String key)
    {
        // Does not lock itself: its callers are synchronized, except createFromParcel, which fills
        // a new map no other thread can see yet.
        CacheItem item = items.get(key);
        if(item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    @Override
    public final synchronized void setItemVersion(final String key, final int version)
    {
        entry(key).version = version;
    }

    @Override
    public final void setItemVersionStatus(final String key, final int version, final CacheState status)
    {
        // Version and status are set under two separate locks, so another thread can read the new
        // version with the old status in between.
        setItemVersion(key, version);
        setStatus(key, status);
    }

    /**
     * The listener hears of a change only, outside the lock.
     */
    @Override
    public final void setStatus(final String key, final CacheState status)
    {
        CacheListener l = null;
        synchronized(this) {
            CacheItem item = entry(key);
            // Setting the status it already has changes nothing and notifies no one.
            if(item.state != status) {
                item.state = status;
                l = listener;
            }
        }
        if(l != null) {
            // The listener was read under the lock but runs outside it, so it may call back into
            // this map without other threads waiting.
            l.onStatusChanged(key, status);
        }
    }

    @Override
    public final synchronized void setFilePath(final String key, final String filePath)
    {
        entry(key).filePath = filePath;
    }

    @Override
    public final synchronized void setFlag(final String key, final boolean flag)
    {
        entry(key).flagged = flag;
    }

    @Override
    public final synchronized CacheItem getItem(final String key)
    {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    @Override
    public final synchronized boolean contains(final String key)
    {
        return items.containsKey(key);
    }

    /**
     * True once the key's download completed and until its file is deleted.
     */
    @Override
    public final synchronized boolean isCached(final String key)
    {
        CacheItem item = items.get(key);
        return (item != null) && item.flagged;
    }

    @Override
    public final synchronized CacheState getStatus(final String key)
    {
        return getItem(key).state;
    }

    @Override
    public final synchronized String getFilePath(final String key)
    {
        return getItem(key).filePath;
    }

    @Override
    public final synchronized String getCacheKey(final String filePath)
    {
        // Linear scan in insertion order: when two keys share a file path the first key set wins,
        // and no match returns "" rather than null.
        for(Map.Entry<String, CacheItem> e : items.entrySet()) {
            if(e.getValue().filePath.equals(filePath)) {
                return e.getKey();
            }
        }
        return "";
    }

    /**
     * The same name in the cache folder for the same key, keeping the extension of the uri's file,
     * as "http://host/a/tone.mp3" gives ".../cache/<uuid of the uri>.mp3".
     */
    @Override
    public final String getTempPath(final String key)
    {
        String name = Uri.parse(key).getLastPathSegment();
        int dot = (name == null) ? -1 : name.lastIndexOf('.');
        String extension = (dot < 0) ? "" : name.substring(dot);
        // A name-based UUID of the key's UTF-8 bytes, so the same key gives the same file name on
        // every run and instance.
        UUID id = UUID.nameUUIDFromBytes(key.getBytes(Charset.forName("UTF-8")));
        return new File(cachePath, id + extension).getPath();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(final Parcel out, final int flags)
    {
        // The field order here must match the reads in createFromParcel exactly.
        out.writeInt(items.size());
        for(Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeString(e.getKey());
            out.writeString(item.filePath);
            out.writeString(item.state.name());
            out.writeInt(item.flagged ? 1 : 0);
            out.writeInt(item.version);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(final Parcel in)
        {
            AudioCacheMap map = new AudioCacheMap();
            // Counts down from the written size; zero reads no entries and returns an empty map.
            for(int i = in.readInt(); i > 0; --i) {
                CacheItem item = map.entry(in.readString());
                item.filePath = in.readString();
                // valueOf throws IllegalArgumentException for a name CacheState does not have.
                item.state = CacheState.valueOf(in.readString());
                item.flagged = in.readInt() != 0;
                item.version = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(final int size)
        {
            return new AudioCacheMap[size];
        }
    };
}
