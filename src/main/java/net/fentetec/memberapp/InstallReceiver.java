/*
 * Deletes the downloaded APK, through the Updater it was built with, whenever a broadcast it is
 * registered for arrives; the intent's contents are ignored.
 */
package net.fentetec.memberapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Install-complete notice: the downloaded APK is no longer needed.
 */
public class InstallReceiver extends BroadcastReceiver {
    private final Updater mUpdater;

    public InstallReceiver(Updater updater) {
        mUpdater = updater;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        mUpdater.deleteTempApkFile();
    }
}
