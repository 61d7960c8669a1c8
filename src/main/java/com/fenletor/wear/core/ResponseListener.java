package com.fenletor.wear.core;

/**
 * Result of a DownloadFileTask.
 */
public interface ResponseListener {
    void responseSuccessfully();
    void responseFailed(String errMsg);
    void onCancelled();
}
