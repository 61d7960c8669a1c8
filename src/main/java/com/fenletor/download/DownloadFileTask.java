/*
 * Fetches a list of files one after another on a background thread, writing each to its
 * downloadingPath. It reports progress as a percentage to an optional progress bar and reports the
 * outcome to an optional listener. doInBackground returns null when every file arrived, or the
 * text of the first failure; onPostExecute turns that into the success or failure call. A
 * cancelled task reaches the listener only through onCancelled. A listener set after the task has
 * finished hears nothing.
 */
package com.fenletor.download;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ProgressBar;

import com.fenletor.utils.Utils;
import com.fenletor.wear.core.ResponseListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Downloads each task in turn. The listener hears success when all arrived, failure (with the
 * message) when one did not, or cancellation. A failed file leaves nothing at its downloadingPath.
 */
public class DownloadFileTask extends AsyncTask<DownloadTask, Integer, String> {
    private static final String TAG = "DownloadFileTask";

    private final ProgressBar progressBar;
    private final boolean showProgress;
    private ResponseListener responseListener;

    public DownloadFileTask(Context context, ProgressBar progressBar, boolean showProgress) {
        this.progressBar = progressBar;
        this.showProgress = showProgress;
    }

    public void setResponseListener(ResponseListener responseListener) {
        this.responseListener = responseListener;
    }

    @Override
    protected String doInBackground(DownloadTask... tasks) {
        // isCancelled is checked before each file, so a cancel takes effect between files and not
        // in the middle of one.
        for (int i = 0; i < tasks.length && !isCancelled(); i++) {
            File target = new File(tasks[i].downloadingPath);
            target.getParentFile().mkdirs();
            try (OutputStream output = new FileOutputStream(target)) {
                Utils.copyUrl(tasks[i].url, output);
            } catch (Exception e) {
                Log.e(TAG, "download failed: " + tasks[i].url, e);
                // The partly written file is removed, and the method returns at once, so the tasks
                // after a failed one are never fetched.
                target.delete();
                return e.toString();
            }
            // Progress counts finished files, not bytes: with 3 tasks it reports 33, 66 and then
            // 100.
            publishProgress((i + 1) * 100 / tasks.length);
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (showProgress && progressBar != null) {
            progressBar.setProgress(values[0]);
        }
    }

    @Override
    protected void onPostExecute(String errMsg) {
        if (responseListener == null) return;
        if (errMsg == null) {
            responseListener.responseSuccessfully();
        } else {
            responseListener.responseFailed(errMsg);
        }
    }

    @Override
    protected void onCancelled() {
        if (responseListener != null) {
            responseListener.onCancelled();
        }
    }
}
