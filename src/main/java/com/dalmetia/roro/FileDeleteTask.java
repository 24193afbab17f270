/*
 * Runs the deletions on a background thread and reports a single result for all the paths.
 */
package com.dalmetia.roro;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files in the background, then tells its callback on the main thread whether
 * all of them were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleted(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // With no paths the result stays true.
        boolean deleted = true;
        for (String path : paths) {
            // &= does not short-circuit, so every file is still tried after a failure. A file
            // already missing counts as not deleted.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleted(deleted);
    }
}
