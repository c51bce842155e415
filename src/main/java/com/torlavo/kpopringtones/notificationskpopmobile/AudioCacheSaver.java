package com.torlavo.kpopringtones.notificationskpopmobile;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Writes the AUDIO_CACHE map to the app's file FILENAME and replies with SAVED or ERROR, carrying
 * FILENAME. AudioCacheLoader reads the file back: the entry count, then per entry its key, file
 * path, state name, flag and version.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        String fileName = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FILENAME");
        AudioCacheMap map = (AudioCacheMap)intent.getParcelableExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUDIO_CACHE");
        String action = "com.torlavo.kpopringtones.notificationskpopmobile.AudioCacheSaver.broadcast.SAVED";
        try {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
            try {
                // The map may still be changed by the service while it is written.
                synchronized(map) {
                    out.writeInt(map.items.size());
                    for(Map.Entry<String, CacheItem> e : map.items.entrySet()) {
                        CacheItem item = e.getValue();
                        out.writeUTF(e.getKey());
                        out.writeUTF(item.filePath);
                        out.writeUTF(item.state.name());
                        out.writeBoolean(item.flagged);
                        out.writeInt(item.version);
                    }
                }
            }
            finally {
                out.close();
            }
        }
        catch(IOException e) {
            action = "com.torlavo.kpopringtones.notificationskpopmobile.AudioCacheSaver.broadcast.ERROR";
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FILENAME", fileName);
        sendBroadcast(reply);
    }
}
