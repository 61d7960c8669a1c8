/*
 * Result of a download task: the local path, set only when a file was actually written, and the
 * exception from the last attempt, which is null on success.
 */
package com.fenletor.wear.model;

public class DownloadUrlResponse {
    private String localFullDestinationPath;
    Exception exception = null;

    public String getLocalFullDestinationPath() {
        return localFullDestinationPath;
    }

    public void setLocalFullDestinationPath(String localFullDestinationPath) {
        this.localFullDestinationPath = localFullDestinationPath;
    }

    public Exception getException() { return exception; }

    public void setException(Exception exception) { this.exception = exception; }
}
