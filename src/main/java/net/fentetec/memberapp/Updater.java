/*
 * Checks for and installs a forced update: updateCheck reads the XML at mXmlUrl for the newest
 * versionCode and the APK URL, downloadApk saves that APK to update.apk in the app's external
 * files folder, and installApk hands the file to the package installer. updateCheck must have
 * parsed a url before downloadApk runs, since the download reads mApkUrl. The listener hears about
 * an available update and about the download's end or failure; InstallReceiver calls
 * deleteTempApkFile afterwards.
 */
package net.fentetec.memberapp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Forced update: update.xml names the newest versionCode and the URL of its APK, e.g.
 * {@code <update><versionCode>11</versionCode><url>https://.../app.apk</url></update>}.
 */
public class Updater {
    private final AutoUpdateEventListener mListener;
    private final String mXmlUrl;
    private final Context mContext;
    private final File mApkFile;
    /**
     * Set only by updateCheck; until then it is null.
     */
    private String mApkUrl;

    public Updater(AutoUpdateEventListener listener, Globals globals, String url, Context context) {
        mListener = listener;
        mXmlUrl = url;
        mContext = context;
        // A fixed name, so each download overwrites the last one.
        mApkFile = new File(context.getExternalFilesDir(null), "update.apk");
    }

    // Called on a background thread: reports a newer versionCode than the app's own
    public void updateCheck() {
        try {
            // Stays 0 when the XML has no versionCode, which is not greater than any positive app
            // versionCode, so no update is reported.
            int latest = 0;
            HttpURLConnection con = (HttpURLConnection) new URL(mXmlUrl).openConnection();
            InputStream in = con.getInputStream();
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, "UTF-8");
                // Scans every start tag, so with repeated tags the last versionCode and url win.
                for (int ev = parser.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next()) {
                    if (ev != XmlPullParser.START_TAG) continue;
                    if ("versionCode".equals(parser.getName())) {
                        latest = Integer.parseInt(parser.nextText().trim());
                    } else if ("url".equals(parser.getName())) {
                        mApkUrl = parser.nextText().trim();
                    }
                }
            } finally {
                in.close();
            }
            int current = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
            // For example a versionCode of 11 against an installed 10 reports an update; an equal
            // or lower one reports nothing.
            if (latest > current) {
                mListener.onUpdateAvailable();
            }
        } catch (Exception e) {
            // Network, parse and number errors are only printed; the listener hears nothing, just
            // as when no update exists.
            e.printStackTrace();
        }
    }

    // Downloads the APK into the app's external files folder on a background thread
    public void downloadApk() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection con = (HttpURLConnection) new URL(mApkUrl).openConnection();
                    InputStream in = con.getInputStream();
                    OutputStream out = new FileOutputStream(mApkFile);
                    try {
                        byte[] buf = new byte[8192];
                        int n;
                        // read returns -1 at the end of the stream, which ends the copy.
                        while ((n = in.read(buf)) > 0) {
                            out.write(buf, 0, n);
                        }
                    } finally {
                        out.close();
                        in.close();
                    }
                    // Both callbacks run on this download thread, not the main thread.
                    mListener.onUpdateApkDownloadComplete();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure, including a missing mApkUrl, ends here.
                    mListener.onUpdateApkDownloadError();
                }
            }
        }).start();
    }

    // targetSdkVersion 23: the installer takes a file: URI
    public void installApk() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(mApkFile), "application/vnd.android.package-archive");
        // Needed to start an activity from a context that may not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /**
     * Safe to call when no download exists; the file is removed only if present.
     */
    public void deleteTempApkFile() {
        if (mApkFile.exists()) {
            mApkFile.delete();
        }
    }
}
