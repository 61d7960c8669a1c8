/*
 * Two callbacks a download task runs after a download ends without an exception.
 */
package com.fenletor.wear.model;

public interface DownloadUrlPostExecuteInterface {
    void executeBackground();
    void executeForeground();
}
