package net.fentetec.memberapp;

/**
 * What Updater reports to the screen that started it.
 */
public interface AutoUpdateEventListener {
    void onUpdateAvailable();

    void onUpdateApkDownloadComplete();

    void onUpdateApkDownloadError();
}
