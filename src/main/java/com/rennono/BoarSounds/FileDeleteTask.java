/*
 * Deletes one file off the main thread and passes the outcome to a callback.
 */
package com.rennono.BoarSounds;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path it is executed with on AsyncTask's background executor, then
 * reports on the main thread whether the file is gone. A file that is already missing counts as
 * deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onResult(boolean deleted);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; any others are ignored.
        File file = new File(paths[0]);
        // Example: delete fails on a missing file, but exists is false, so the result is true. A
        // file that stays, such as a non-empty folder, gives false.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onResult(deleted);
    }
}
