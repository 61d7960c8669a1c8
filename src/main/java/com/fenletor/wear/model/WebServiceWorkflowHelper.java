/*
 * Downloads a URL to a local file on an AsyncTask worker thread and retries after any exception.
 * When the final attempt succeeds, it runs the request's callbacks: executeBackground on the
 * worker thread, then executeForeground on the main thread in onPostExecute. An optional
 * last-modified timestamp makes the task skip the download when the remote copy is not newer; a
 * skipped download still counts as success. The outer class only supplies a lazily created
 * singleton, and the nested task does all the work.
 */
package com.fenletor.wear.model;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class WebServiceWorkflowHelper {

    static String TAG = "WorkflowHelper :: ";

    private static WebServiceWorkflowHelper instance = null;
    /**
     * synchronized so that two concurrent first calls still create a single instance.
     */
    public static synchronized WebServiceWorkflowHelper getInstance() {
        if(null == instance) {
            instance = new WebServiceWorkflowHelper();
        }
        return instance;
    }

    public static class AsyncDownloadUrlWebServiceTask extends AsyncTask<DownloadUrlRequest, Void, DownloadUrlResponse> {

        /**
         * -1 means no known date, which forces a download; the no-argument constructor keeps it,
         * and the other constructor enables the newer-only check.
         */
        long curModifiedDate = -1;
        DownloadUrlRequest downloadUrlRequest;
        InputStream is;
        File file;

        public AsyncDownloadUrlWebServiceTask() { }

        public AsyncDownloadUrlWebServiceTask(long curModifiedDate)
        {
            this.curModifiedDate = curModifiedDate;
        }

        @Override
        protected DownloadUrlResponse doInBackground(DownloadUrlRequest... params) {
            int count;
            downloadUrlRequest = params[0];
            // downloadRetryCount goes up after each failed attempt, and the loop stops once it
            // exceeds 6. A URL that always fails is therefore tried 7 times, with no delay between
            // attempts.
            int downloadMaxRetryCount = 6;
            int downloadRetryCount = 0;
            DownloadUrlResponse downloadUrlResponse;
            do {
                // A fresh response per attempt keeps an exception from an earlier attempt from
                // marking a later successful attempt as failed.
                downloadUrlResponse = new DownloadUrlResponse();
                downloadUrlResponse.setException(null);
                InputStream input = null;
                OutputStream output = null;
                try {
                    URL url = new URL(downloadUrlRequest.getRemoteFullURLPath());
                    URLConnection connection = url.openConnection();
                    // A 10-second limit on both connecting and each read makes a stalled server
                    // raise an exception, which triggers a retry.
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    // getLastModified gives the Last-Modified header in epoch milliseconds, or 0
                    // when the header is absent. With a known date, a missing header means nothing
                    // is downloaded, the path stays null, and the task still reports success.
                    connection.connect();
                    // only download when no date is known or the remote file is newer
                    if (curModifiedDate == -1 || connection.getLastModified() > curModifiedDate) {
                        connection.getContentLength();
                        // download the file
                        input = new BufferedInputStream(url.openStream());
                        // url.openStream opens a second connection for the body. FileOutputStream
                        // overwrites the destination, so each retry rewrites the file from the
                        // start.
                        output = new FileOutputStream(downloadUrlRequest.getLocalFullDestinationPath());
                        byte data[] = new byte[1024];
                        while ((count = input.read(data)) != -1) {
                            // writing data to file
                            output.write(data, 0, count);
                        }
                        // The path is recorded only after the whole body has been copied, so a
                        // failed copy returns a null path.
                        downloadUrlResponse.setLocalFullDestinationPath(downloadUrlRequest.getLocalFullDestinationPath());
                    }
                } catch (Exception e) {
                    downloadUrlResponse.setException(e);
                    Log.d(TAG, e.toString());
                } finally {
                    // Flush and each close have their own try, so a failure in one of them is
                    // logged and does not stop the input stream from being closed.
                    if (output != null) {
                        try {
                            output.flush();
                        } catch (IOException e) {
                            Log.d(TAG, e.toString());
                        }
                    }
                    if (output != null) {
                        try {
                            output.close();
                        } catch (IOException e) {
                            Log.d(TAG, e.toString());
                        }
                    }
                    if (input != null) {
                        try {
                            input.close();
                        } catch (IOException e) {
                            Log.d(TAG, e.toString());
                        }
                    }
                }

                // Success means no exception was caught, which includes the case where the
                // download was skipped.
                if (downloadUrlResponse.getException() == null)
                {
                    Log.d(TAG, "finished to download..." + downloadUrlResponse.getLocalFullDestinationPath());
                    break;
                }
                downloadRetryCount++;
                if(downloadRetryCount > downloadMaxRetryCount) {
                    Log.d(TAG, "MAX RETRY COUNT REACHED !!!..." + downloadUrlResponse.getLocalFullDestinationPath());
                    break;
                }
                Log.d(TAG, "retrying to download..." + downloadUrlResponse.getLocalFullDestinationPath());
            }
            while (true);

            // Runs on the worker thread before the result is returned, so it finishes before
            // onPostExecute calls executeForeground.
            if(downloadUrlResponse.getException() == null && downloadUrlRequest.getDownloadUrlPostExecute() != null) {
                downloadUrlRequest.getDownloadUrlPostExecute().executeBackground();
            }
            return downloadUrlResponse;
        }

        @Override
        protected void onPostExecute(DownloadUrlResponse result) {
            // Runs on the main thread and reads the request stored by doInBackground, using the
            // same success rule as the background callback.
            if(result.getException() == null && downloadUrlRequest.getDownloadUrlPostExecute() != null) {
                downloadUrlRequest.getDownloadUrlPostExecute().executeForeground();
            }
        }

    }

}
