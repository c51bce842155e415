/*
 * Works as a started service: each start intent either marks a uri as cancelled or queues a
 * download job on one worker thread, so downloads run in arrival order. The worker checks the
 * shared cancelled set between buffer reads, so a cancel takes effect at the next chunk. After
 * each job the worker stops the service for that start id. Results reach callers through
 * broadcasts, since binding returns null.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI over HTTP into the file TO_PATH, one request at a time, sending ACCEPT_HEADER
 * as the Accept header. It broadcasts DOWNLOADING when a download starts, then DOWNLOADED,
 * CANCELLED or ERROR (with ERROR_MESSAGE); each carries FROM_URI, TO_PATH and AUTOPLAY. A response
 * other than 2xx, or one whose content type is among UNACCEPTABLE_MIME_TYPES, is an error. With
 * OVERWRITE false an existing file at TO_PATH counts as downloaded. The CANCEL action stops the
 * running download of FROM_URI. A file left unfinished is deleted.
 */
public class FileDownloader extends Service {
    /**
     * One thread means a second request waits until the first is done. The set is synchronized
     * because onStartCommand adds to it on the main thread while the worker reads it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Uris whose running download is to stop; read by the download thread.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // A cancel is handled here at once rather than queued, or it would wait behind the very
        // download it should stop. A cancel for a uri that is not downloading stays in the set
        // until that uri's next download removes it.
        if("com.torlavo.kpopringtones.notificationskpopmobile.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI"));
        }
        else {
            executor.execute(new Runnable() {
                @Override
                public void run()
                {
                    download(intent);
                    // stopSelf with a start id stops the service only when that id is the latest
                    // start, so later queued requests keep it alive.
                    stopSelf(startId);
                }
            });
        }
        // If the process is killed, pending requests are not redelivered.
        return Service.START_NOT_STICKY;
    }

    private void download(final Intent request)
    {
        String fromUri = request.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI");
        File file = new File(request.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TO_PATH"));
        // In this case no DOWNLOADING broadcast is sent, only DOWNLOADED.
        if(!request.getBooleanExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.OVERWRITE", false) && file.exists()) {
            broadcast("DOWNLOADED", request, null);
            return;
        }
        // A cancel sent for an earlier download of this uri does not stop this one.
        cancelled.remove(fromUri);
        broadcast("DOWNLOADING", request, null);
        String error = null;
        boolean stopped = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection)new URL(fromUri).openConnection();
            String accept = request.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.ACCEPT_HEADER");
            if(accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            // Drops parameters, e.g. "text/html; charset=utf-8" becomes "text/html", so the list
            // is compared against bare mime types.
            type = (type == null) ? "" : type.split(";")[0].trim();
            ArrayList<String> unacceptable = request.getStringArrayListExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.UNACCEPTABLE_MIME_TYPES");
            // Integer division groups codes by hundreds: 206 gives 2 and passes, while 304 gives 3
            // and fails with a message such as "304 Not Modified".
            if((code / 100) != 2) {
                error = code + " " + connection.getResponseMessage();
            }
            else if((unacceptable != null) && unacceptable.contains(type)) {
                error = type;
            }
            else {
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    // The cancel check runs before each read, and its result is kept in stopped so
                    // a cancel can be told from end of stream. A cancel during a blocking read
                    // only counts once that read returns.
                    while(!(stopped = cancelled.contains(fromUri)) && ((n = in.read(buffer)) != -1)) {
                        out.write(buffer, 0, n);
                    }
                }
                finally {
                    out.close();
                    in.close();
                }
            }
        }
        catch(IOException e) {
            error = e.toString();
        }
        finally {
            if(connection != null) {
                connection.disconnect();
            }
        }
        // A cancel leaves error null, so CANCELLED carries no message. In both cases the partial
        // file is deleted.
        if(stopped || (error != null)) {
            file.delete();
            broadcast(stopped ? "CANCELLED" : "ERROR", request,
                    (error == null) ? null : getString(R.string.unable_to_download_file, fromUri, error));
        }
        else {
            broadcast("DOWNLOADED", request, null);
        }
    }

    private void broadcast(final String name, final Intent request, final String message)
    {
        // The action is a fixed prefix plus the outcome name, e.g. ending in broadcast.ERROR, so
        // receivers can filter per outcome.
        Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI",
                request.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI"));
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TO_PATH",
                request.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TO_PATH"));
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY",
                request.getBooleanExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", false));
        if(message != null) {
            intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.ERROR_MESSAGE", message);
        }
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(final Intent intent)
    {
        return null;
    }

    @Override
    public void onDestroy()
    {
        // Drops any requests still queued, so those never send a broadcast.
        executor.shutdownNow();
    }
}
