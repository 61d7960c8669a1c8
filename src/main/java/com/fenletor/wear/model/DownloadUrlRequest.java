/*
 * Mutable holder for one download job: the remote URL to fetch, the local file path to write it
 * to, and an optional callback pair. The download task reads all three and runs the callbacks only
 * after success.
 */
package com.fenletor.wear.model;

public class DownloadUrlRequest {
    private String remoteFullURLPath;
    private String localFullDestinationPath;
    /**
     * Left null when no follow-up work is needed; the download task checks for null before calling
     * either callback method.
     */
    private DownloadUrlPostExecuteInterface downloadUrlPostExecute = null;

    public DownloadUrlPostExecuteInterface getDownloadUrlPostExecute() {
        return downloadUrlPostExecute;
    }

    public void setDownloadUrlPostExecute(DownloadUrlPostExecuteInterface downloadUrlPostExecute) {
        this.downloadUrlPostExecute = downloadUrlPostExecute;
    }

    public String getRemoteFullURLPath() {
        return remoteFullURLPath;
    }

    public void setRemoteFullURLPath(String remoteFullURLPath) {
        this.remoteFullURLPath = remoteFullURLPath;
    }

    public String getLocalFullDestinationPath() {
        return localFullDestinationPath;
    }

    public void setLocalFullDestinationPath(String localFullDestinationPath) {
        this.localFullDestinationPath = localFullDestinationPath;
    }
}
