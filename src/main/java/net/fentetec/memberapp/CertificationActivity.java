package net.fentetec.memberapp;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Code entry for a verification left pending by an earlier run: the number and application ID
 * come from CONFIRM and CONFIRMID, and no new code is sent.
 */
public class CertificationActivity extends SMSActivity {

    @Override
    protected void requestCode() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        globals.mPhoneNum = prefs.getString("CONFIRM", "");
        globals.mAppID = prefs.getString("CONFIRMID", "");
    }
}
