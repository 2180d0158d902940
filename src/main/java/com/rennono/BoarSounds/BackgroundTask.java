/*
 * Ties AsyncTask to a callback. Subclasses do the work in doInBackground, and onPostExecute hands
 * the result to the BackgroundTaskCallback given to the constructor.
 */
package com.rennono.BoarSounds;

import android.os.AsyncTask;

/**
 * An AsyncTask whose result goes to a callback. The work runs on AsyncTask's background executor
 * and the callback is called on the main thread once it is done. A task that was cancelled never
 * calls back, because AsyncTask then calls onCancelled instead of onPostExecute.
 */
public abstract class BackgroundTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    private final BackgroundTaskCallback<Result> callback;

    protected BackgroundTask(BackgroundTaskCallback<Result> callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(Result result) {
        callback.onResult(result);
    }
}
