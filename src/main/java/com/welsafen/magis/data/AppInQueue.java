package com.welsafen.magis.data;

/**
 * One app in the install queue: where it is downloaded from, and where to once it is.
 */
public class AppInQueue {
    private final String appPkgName;
    private final String downloadUrl;
    private String downloadPath;

    public AppInQueue(String appPkgName, String downloadUrl) {
        this.appPkgName = appPkgName;
        this.downloadUrl = downloadUrl;
    }

    public String getAppPkgName() {
        return appPkgName;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getDownloadPath() {
        return downloadPath;
    }

    public void setDownloadPath(String downloadPath) {
        this.downloadPath = downloadPath;
    }
}
