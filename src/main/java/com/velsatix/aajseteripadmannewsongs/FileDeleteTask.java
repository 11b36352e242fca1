/*
 * Deletes files on an AsyncTask worker thread and hands one combined result to a callback on the
 * main thread.
 */
package com.velsatix.aajseteripadmannewsongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread and reports to the callback on the
 * main thread whether all of them were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(final DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // The &= keeps deleting after a failure; the result is true only if every delete
            // succeeded, and true for an empty list of paths.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(final Boolean deleted) {
        this.callback.onResult(deleted);
    }
}
