package com.torlavo.kpopringtones.notificationskpopmobile;

import android.app.IntentService;
import android.content.Intent;

import com.torlavo.kpopringtones.notificationskpopmobile.CacheItem.CacheState;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the app's file FILENAME, as AudioCacheSaver writes it, and replies with LOADED carrying
 * the map as AUDIO_CACHE, or with ERROR; both carry FILENAME. A file not saved yet loads as an
 * empty map, so that the service has a cache file to save to from the first run on.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        String fileName = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FILENAME");
        AudioCacheMap map = new AudioCacheMap();
        Intent reply = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCacheLoader.broadcast.LOADED");
        try {
            if(getFileStreamPath(fileName).exists()) {
                DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)));
                try {
                    for(int i = in.readInt(); i > 0; --i) {
                        String key = in.readUTF();
                        map.setFilePath(key, in.readUTF());
                        map.setStatus(key, CacheState.valueOf(in.readUTF()));
                        map.setFlag(key, in.readBoolean());
                        map.setItemVersion(key, in.readInt());
                    }
                }
                finally {
                    in.close();
                }
            }
            reply.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUDIO_CACHE", map);
        }
        catch(IOException e) {
            reply.setAction("com.torlavo.kpopringtones.notificationskpopmobile.AudioCacheLoader.broadcast.ERROR");
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FILENAME", fileName);
        sendBroadcast(reply);
    }
}
