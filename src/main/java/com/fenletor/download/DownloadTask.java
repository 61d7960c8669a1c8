package com.fenletor.download;

import com.fenletor.wear.core.ConfigManager;

/**
 * One file to fetch. It is written to downloadingPath; the caller moves it to destinationPath.
 * An empty folder means the project folder.
 */
public class DownloadTask {
    public final String url;
    public final String downloadingPath;
    public final String destinationPath;

    public DownloadTask(String url, String folder) {
        this.url = url;
        String dir = (folder == null || folder.isEmpty()) ? ConfigManager.LOCAL_PROJECT_DIR : folder;
        if (!dir.endsWith("/")) dir += "/";
        String fileName = url.substring(url.lastIndexOf('/') + 1);
        this.destinationPath = dir + fileName;
        this.downloadingPath = destinationPath + ".download";
    }
}
