package com.torlavo.kpopringtones.notificationskpopmobile;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and tells the callback whether it is
 * gone.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public DeleteFileTask(final DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths)
    {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean success)
    {
        callback.onResult(success);
    }
}
