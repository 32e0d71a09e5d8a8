/*
 * Runs File.delete on an AsyncTask worker thread and passes the boolean outcome to a Callback on
 * the main thread.
 */
package com.cysator.ruqyah.pengusir.jin.mp3.offline;

import android.os.AsyncTask;

import java.io.File;

/*
    Deletes the file at the given path off the main thread and reports the result on it.
 */
class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {

    interface Callback {
        void onComplete(boolean success);
    }

    private final Callback callback;

    AsyncFileDeleter(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only paths[0] is used. delete returns false for a missing file or a non-empty directory.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // The callback is required, because it is called without a null check.
        callback.onComplete(success);
    }
}
