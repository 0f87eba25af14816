package com.mivorio.dev455392.app675995;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports on the main thread whether it is gone.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface DeleteResultListener {
        void onResult(boolean success);
    }

    private final DeleteResultListener listener;

    FileDeleteTask(final DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        listener.onResult(success);
    }
}
