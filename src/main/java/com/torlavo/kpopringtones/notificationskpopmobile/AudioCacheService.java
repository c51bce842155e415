/*
 * Keeps an in-memory map of cache entries keyed by source URI and drives three helper services: a
 * file downloader, a cache saver and a cache loader. Each helper is started with an Intent and
 * answers with broadcasts, which the three inner receivers turn into map updates and this
 * service's own AudioCache broadcasts. onCreate registers the receivers and attaches a listener to
 * the map, so each status change is rebroadcast and forwarded to an optional CacheListener.
 * onDestroy unregisters them, requests a final save and drops the map. Loading and saving are
 * asynchronous, so loadingFileName, savingFileName and pendingFileName track which file is in
 * flight, letting replies for other files be ignored and a load queued behind a save start once
 * the save reports back.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.torlavo.kpopringtones.notificationskpopmobile.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Service for tracking downloaded files.  This service downloads and associates files
 * with directory paths and allows lookup of downloaded files.  Maintaining
 * an in-memory store of mappings will allow downloaders to locate files downloaded
 * by their predecessors.  Additionally, data can be serialized to cache files.
 * @see AudioCacheMap
 *
 */
public class AudioCacheService extends Service implements LoadTask {
    /**
     * The live map. A LOADED reply replaces it with the map read from disk, and onDestroy sets it
     * to null, which is why every delegate below checks for null and returns an empty default.
     */
    private LoadTask cacheMap = new AudioCacheMap();
    /**
     * Name of the cache file whose contents are in cacheMap. It stays empty until a LOADED reply
     * arrives, and requestSave and onDestroy save back to this name.
     */
    private String loadedFileName = "";
    /**
     * File asked for by requestSave while a different file was loaded. It is loaded once the save
     * of the current file replies with SAVED, CANCELLED or ERROR.
     */
    private String pendingFileName = "";
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Set when a load or save is started and cleared when its reply arrives or the receivers are
     * (re)registered.
     */
    private boolean loading;
    private boolean saving;
    /**
     * Names of the load and save in flight. They stop a second request for the same file and let
     * the receivers drop replies that belong to some other file.
     */
    private String loadingFileName;
    private String savingFileName;
    /**
     * Outside listener that receives every status change after the STATUS_CHANGE broadcast has
     * been sent.
     */
    private CacheListener listener;
    private final Handler handler = new Handler();

    /**
     * Dispatches on the intent's action. START and SET_ITEM do nothing here beyond starting the
     * service, and the first start runs onCreate. START_NOT_STICKY keeps the system from
     * recreating the service after it is killed.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId)
    {
        final String action = intent.getAction();
        if(action.equals("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.START")) {
            // Nothing to do.
        }
        else if(action.equals("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to the default cache file name, so
            // SAVE_CACHE and LOAD_CACHE always act on some file.
            fileName = ((fileName == null) || (fileName.length() == 0)) ?
                        "com.torlavo.kpopringtones.notificationskpopmobile_cache.dat" : fileName;
            saveCache(fileName);
        }
        else if(action.equals("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FILENAME");
            fileName = ((fileName == null) || (fileName.length() == 0)) ?
                        "com.torlavo.kpopringtones.notificationskpopmobile_cache.dat" : fileName;
            loadCache(fileName);
        }
        else if(action.equals("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.SET_ITEM")) {
            // Nothing to do.
        }
        else if(action.equals("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI");
            // Overwrite defaults to false, so an entry whose file still exists is announced as
            // already cached instead of being fetched again.
            boolean overwrite = intent.getBooleanExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", false);
            download(fromUri, overwrite, autoplay);
        }
        else if(action.equals("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Hands the whole map to AudioCacheSaver as a parcelable extra. A request for the file already
     * being saved is skipped, so repeated requests do not start duplicate saves. The cast holds
     * for every map this class assigns. Once onDestroy has nulled the map, this does nothing.
     */
    private void saveCache(final String fileName)
    {
        if(fileName != null && fileName.length() > 0 && cacheMap != null &&
                !fileName.equals(savingFileName)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUDIO_CACHE", (AudioCacheMap)cacheMap);
            intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FILENAME", fileName);
            saving = true;
            savingFileName = fileName;
            startService(intent);
        }
    }

    /**
     * Delegates to the map, or returns an empty path once the map has been dropped.
     */
    @Override
    public final String getCachePath()
    {
        if(cacheMap != null) {
            return cacheMap.getCachePath();
        }
        return "";
    }

    @Override
    public final void setListener(final CacheListener l)
    {
        listener = l;
    }

    @Override
    public final void setItemVersion(final String key, final int version)
    {
        if(cacheMap != null) {
            cacheMap.setItemVersion(key, version);
        }
    }

    @Override
    public final void setItemVersionStatus(final String key, final int version, final CacheState status)
    {
        if(cacheMap != null) {
            cacheMap.setItemVersionStatus(key, version, status);
        }
    }

    @Override
    public final void setStatus(final String key, final CacheState status)
    {
        if(cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    @Override
    public final void setFilePath(final String key, final String filePath)
    {
        if(cacheMap != null) {
            cacheMap.setFilePath(key, filePath);
        }
    }

    @Override
    public final void setFlag(final String key, final boolean flag)
    {
        if(cacheMap != null) {
            cacheMap.setFlag(key, flag);
        }
    }

    /**
     * Without a map, callers get CacheItem.empty() instead of null.
     */
    @Override
    public final CacheItem getItem(final String key)
    {
        if(cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean contains(final String key)
    {
        if(cacheMap != null) {
            return cacheMap.contains(key);
        }
        return false;
    }

    @Override
    public final boolean isCached(final String key)
    {
        if(cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    @Override
    public final CacheState getStatus(final String key)
    {
        if(cacheMap != null) {
            return cacheMap.getStatus(key);
        }
        return CacheState.NONE;
    }

    @Override
    public final String getFilePath(final String key)
    {
        if(cacheMap != null) {
            return cacheMap.getFilePath(key);
        }
        return "";
    }

    @Override
    public final String getCacheKey(final String filePath)
    {
        if(cacheMap != null) {
            return cacheMap.getCacheKey(filePath);
        }
        return "";
    }

    @Override
    public final String getTempPath(final String key)
    {
        if(cacheMap != null) {
            return cacheMap.getTempPath(key);
        }
        return "";
    }

    /**
     * Returns true when the file is announced as already cached or a download is started. It
     * returns false for a null or empty key, a dropped map, or storage that cannot be written.
     * Example: the key is cached, overwrite is false and the file exists, so the status goes to
     * READY and ALREADY_IN_CACHE is broadcast without a download. If that file was removed from
     * disk, control falls through to a fresh download.
     */
    public final boolean download(final String key, final boolean overwrite, final boolean autoplay)
    {
        if((cacheMap != null) && (key != null) && (key.length() > 0)) {
            if(!overwrite && cacheMap.isCached(key)) {
                String fileName = cacheMap.getFilePath(key);
                File file = new File(fileName);
                if(file.exists()) {
                    cacheMap.setStatus(key, CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", key);
                    intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TO_PATH", fileName);
                    intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", autoplay);
                    sendBroadcast(intent);
                    return true;
                }
            }
            // Not cached, overwrite requested or cached file missing: download it.
            if(CachePreferences.isStorageWritable()) {
                // QUEUED is set before the downloader starts. The map listener then broadcasts
                // STATUS_CHANGE. DOWNLOADING is set only when the downloader itself reports it.
                cacheMap.setStatus(key, CacheState.QUEUED);
                File cacheDir = new File(cacheMap.getCachePath());
                // Creates the cache directory before the downloader writes into it. The result of
                // mkdirs is not checked.
                cacheDir.mkdirs();
                String toPath = cacheMap.getTempPath(key);
                // The temp path is stored as the entry's file path before downloading, so
                // getFilePath already returns it while the download runs, and the DOWNLOADED
                // handler only has to set the flag and status.
                cacheMap.setFilePath(key, toPath);

                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", key);
                intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TO_PATH", cacheMap.getFilePath(key));
                intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", autoplay);
                // The caller's overwrite flag only decides whether the cache check above is
                // skipped. The downloader is always told false.
                intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.OVERWRITE", false);
                ArrayList<String> unacceptableContentTypes = new ArrayList<String>();
                unacceptableContentTypes.add("text/html");
                intent.putStringArrayListExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.UNACCEPTABLE_MIME_TYPES", unacceptableContentTypes);
                startService(intent);
                return true;
            }
        }
        return false;
    }

    /**
     * Only an entry in DOWNLOADING gets a CANCEL request sent to FileDownloader. For every other
     * state, QUEUED included, nothing is sent and the status is left as it is. CANCELLED is set
     * later, when the downloader broadcasts its own CANCELLED reply.
     */
    public final void cancelDownload(final String key)
    {
        if((cacheMap != null) && (key != null) && (key.length() > 0)) {
            CacheState status = cacheMap.getStatus(key);
            if(status == CacheState.QUEUED) {

            }
            else if(status == CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", key);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever storage is writable and the key is cached, even if the path is empty
     * or the file is already gone. It returns false otherwise. An existing file is deleted in the
     * background, and the outcome arrives later as a DELETED or ERROR broadcast.
     */
    public final boolean deleteCachedFile(final String key)
    {
        if((cacheMap != null) && (key != null) && (key.length() > 0)) {
            if(CachePreferences.isStorageWritable() && cacheMap.isCached(key)) {
                final String filePath = cacheMap.getFilePath(key);
                if((filePath != null) && (filePath.length() > 0)) {
                    File file = new File(filePath);
                    if(file.exists()) {
                        DeleteFileTask deleteTask = new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                            @Override
                            public final void onResult(final boolean success) {
                                Intent intent;
                                String extra;
                                String value;
                                if(success) {
                                    // The flag is cleared, undoing the one set on download, and
                                    // the entry goes back to READY. The service's own setters do
                                    // nothing once onDestroy has dropped the map.
                                    AudioCacheService.this.setFlag(key, false);
                                    AudioCacheService.this.setStatus(key, CacheState.READY);
                                    intent = new Intent();
                                    intent.setAction("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.broadcast.DELETED");
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", key);
                                    extra = "com.torlavo.kpopringtones.notificationskpopmobile.extra.TO_PATH";
                                    value = filePath;
                                }
                                else {
                                    // On failure the message includes the path, and the key goes
                                    // under the FILE extra, whereas success sends the path under
                                    // TO_PATH.
                                    String message = AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath);
                                    intent = new Intent();
                                    intent.setAction("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.broadcast.ERROR");
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.ERROR_MESSAGE", message);
                                    extra = "com.torlavo.kpopringtones.notificationskpopmobile.extra.FILE";
                                    value = key;
                                }
                                intent.putExtra(extra, value);
                                AudioCacheService.this.sendBroadcast(intent);
                            }
                        });
                        // Returns before the deletion finishes, so the true result means only that
                        // the deletion was started.
                        deleteTask.execute(filePath);
                        return true;
                    }
                    else {
                        // The file is already gone, so the entry is reset at once. The only
                        // broadcast is the STATUS_CHANGE raised by the map listener.
                        cacheMap.setFlag(key, false);
                        cacheMap.setStatus(key, CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Generic error with an empty FILE extra, used when no message is available.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * Sent for a cancelled load or save, carrying that file name.
     */
    final void broadcastCancelled(final String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    /**
     * Examples: with nothing loaded yet, requesting "a" loads "a" instead of saving anything. With
     * "a" loaded, requesting "b" records "b" as pending and saves "a", and the saver's reply for
     * "a" then loads "b". Requesting "a" again while "a" is loaded only clears any pending name.
     * An empty name is ignored.
     */
    public final void requestSave(final String fileName)
    {
        if(fileName.length() > 0) {
            if((loadedFileName == null) || (loadedFileName.length() == 0)) {
                loadCache(fileName);
            }
            else {
                if(!fileName.equals(loadedFileName)) {
                    // Because cache loading is asynchronous, keep track of the most recent cache requested
                    // but then save the one previously loaded, if there was one.
                    pendingFileName = fileName;
                    saveCache(loadedFileName);
                }
                else {
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * The status is sent as the enum constant's name, and the entry key goes under FILE.
     */
    final void broadcastStatusChange(final String key, final CacheState status)
    {
        Intent intent = new Intent();
        intent.setAction("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.STATUS", status.name());
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FILE", key);
        sendBroadcast(intent);
    }

    /**
     * Asks AudioCacheLoader to read the file. A second request for the file already loading is
     * skipped. If this file was the pending one, the pending name is cleared because it is now in
     * flight.
     */
    final void loadCache(final String fileName)
    {
        if(fileName != null && fileName.length() > 0 && cacheMap != null &&
            !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FILENAME", fileName);
            loading = true;
            loadingFileName = fileName;
            startService(intent);
            if(fileName.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /*
     * Lifecycle methods.
     */

    @Override
    public IBinder onBind(final Intent intent)
    {
        // Bound clients receive a binder built around this service instance.
        ServiceBinder<AudioCacheService> binder = new ServiceBinder<AudioCacheService>(this);
        return binder;
    }

    @Override
    public boolean onUnbind(final Intent intent)
    {
        // Returning true makes the system call onRebind when a later client binds again.
        return true;
    }

    /**
     * Replaces a null map or the EMPTY sentinel with a fresh one. It then attaches the status
     * listener and registers each receiver only if its field is still null, so a receiver is never
     * registered twice.
     */
    @Override
    public void onCreate()
    {
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap();
        }
        cacheMap.setListener(new CacheListener() {
            @Override
            public final void onStatusChanged(final String key, final CacheState status) {
                broadcastStatusChange(key, status);
                CacheListener l = listener;
                if(l != null) {
                    l.onStatusChanged(key, status);
                }
            }
        });
        AudioCacheSaverReceiver saverReceiver;
        AudioCacheLoaderReceiver loaderReceiver;
        FileDownloaderReceiver downloaderReceiver;
        IntentFilter filter;
        if((downloaderReceiver = this.downloaderReceiver) == null) {
            filter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            this.downloaderReceiver = downloaderReceiver;
            if(downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }
        if((saverReceiver = this.saverReceiver) == null) {
            filter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            this.saverReceiver = saverReceiver;
            if(saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                saving = false;
                savingFileName = "";
            }
        }
        if((loaderReceiver = this.loaderReceiver) == null) {
            filter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            this.loaderReceiver = loaderReceiver;
            if(loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter)
    {
        // From Android 13 on, receivers are registered as not exported, so they do not receive
        // broadcasts sent by other apps. Older versions use the plain overload.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * The receivers are unregistered first, so no replies are handled after this. The saving state
     * is then cleared, which lets saveCache pass its duplicate check, and a final save of
     * loadedFileName is requested. That save does nothing if no file was ever loaded. Finally the
     * listener is detached and the map dropped, so the delegate methods return empty defaults.
     */
    @Override
    public void onDestroy()
    {
        if(downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if(loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        saveCache(loadedFileName);
        if(cacheMap != null) {
            cacheMap.setListener((CacheListener)null);
        }
        cacheMap = null;
    }

    /**
     * Maps the downloader's broadcasts onto entry states and re-broadcasts them under AudioCache
     * actions. Each branch acts only for a non-empty key that is already in the map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent)
        {
            final String action = intent.getAction();
            if("com.torlavo.kpopringtones.notificationskpopmobile.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI");
                if((key != null) && (key.length() > 0) && cacheMap.contains(key)) {
                    String path = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TO_PATH");
                    // Setting DOWNLOADING raises STATUS_CHANGE through the listener. The extra
                    // DOWNLOADING broadcast below also carries the target path.
                    cacheMap.setStatus(key, CacheState.DOWNLOADING);
                    intent = new Intent();
                    intent.setAction("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.broadcast.DOWNLOADING");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", key);
                    intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TO_PATH", path);
                    sendBroadcast(intent);
                }
            }
            if("com.torlavo.kpopringtones.notificationskpopmobile.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI");
                if((key != null) && (key.length() > 0) && cacheMap.contains(key)) {
                    String path = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TO_PATH");
                    // The flag is set before the status, so a listener reacting to DOWNLOADED
                    // already sees the flag. deleteCachedFile clears it again.
                    cacheMap.setFlag(key, true);
                    cacheMap.setStatus(key, CacheState.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", false);
                    intent = new Intent();
                    intent.setAction("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.broadcast.DOWNLOADED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", key);
                    intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TO_PATH", path);
                    intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", autoplay);
                    sendBroadcast(intent);
                }
            }
            else if("com.torlavo.kpopringtones.notificationskpopmobile.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI");
                if((key != null) && (key.length() > 0) && cacheMap.contains(key)) {
                    cacheMap.setStatus(key, CacheState.CANCELLED);
                }
            }
            else if("com.torlavo.kpopringtones.notificationskpopmobile.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI");
                if((key != null) && (key.length() > 0) && cacheMap.contains(key)) {
                    // After the ERROR status is set, a non-empty message from the downloader is
                    // forwarded in the FILE extra. Otherwise the generic error with an empty FILE
                    // is sent.
                    cacheMap.setStatus(key, CacheState.ERROR);
                    String message = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.ERROR_MESSAGE");
                    if((message != null) && (message.length() > 0)) {
                        intent = new Intent();
                        intent.setAction("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.broadcast.ERROR");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FILE", message);
                        sendBroadcast(intent);
                    }
                    else {
                        broadcastError();
                    }

                }
            }
        }
    }

    /**
     * Handles the saver's replies. Replies for a file other than savingFileName are ignored. Each
     * of SAVED, CANCELLED and ERROR clears the saving state and then starts loading any pending
     * file, which completes the save-then-load order set up by requestSave.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent)
        {
            final String action = intent.getAction();
            if("com.torlavo.kpopringtones.notificationskpopmobile.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FILENAME");
                if((fileName != null) && fileName.equals(savingFileName)) {
                    intent = new Intent();
                    intent.setAction("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.broadcast.SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FILENAME", fileName);
                    sendBroadcast(intent);
                    saving = false;
                    savingFileName = "";
                    if((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        // savingFileName is cleared first. loadCache then starts the queued load
                        // and clears the pending name itself, so the reset that follows is only a
                        // second clear.
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if("com.torlavo.kpopringtones.notificationskpopmobile.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FILENAME");
                if((fileName != null) && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    saving = false;
                    savingFileName = "";
                    if((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if("com.torlavo.kpopringtones.notificationskpopmobile.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FILENAME");
                if((fileName != null) && fileName.equals(savingFileName)) {
                    broadcastError();
                    saving = false;
                    savingFileName = "";
                    // If another cache is pending, request to load it next.
                    if((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's replies. Only a reply for loadingFileName counts. CANCELLED and ERROR
     * leave the current map and loadedFileName unchanged.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent)
        {
            final String action = intent.getAction();
            if("com.torlavo.kpopringtones.notificationskpopmobile.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FILENAME");
                if((fileName != null) && fileName.equals(loadingFileName)) {
                    loadedFileName = fileName;
                    // The loaded map replaces the current one outright. The replacement carries no
                    // listener, so one is attached below, otherwise status changes would stop
                    // being broadcast.
                    cacheMap = (AudioCacheMap)intent.getParcelableExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUDIO_CACHE");
                    if(fileName.equals(pendingFileName)) {
                        pendingFileName = "";
                    }
                    cacheMap.setListener(new CacheListener() {
                        @Override
                        public final void onStatusChanged(final String key, final CacheState status) {
                            broadcastStatusChange(key, status);
                            CacheListener l = listener;
                            if(l != null) {
                                l.onStatusChanged(key, status);
                            }
                        }
                    });
                    intent = new Intent();
                    intent.setAction("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.broadcast.LOADED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FILENAME", fileName);
                    sendBroadcast(intent);
                    // The loading state is cleared only after LOADED has been broadcast, so until
                    // then a second request for the same file is still skipped.
                    loading = false;
                    loadingFileName = "";
                }
            }
            else if("com.torlavo.kpopringtones.notificationskpopmobile.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FILENAME");
                if((fileName != null) && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            }
            else if("com.torlavo.kpopringtones.notificationskpopmobile.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FILENAME");
                if((fileName != null) && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }
}
