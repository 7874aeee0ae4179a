package net.fentetec.memberapp;

import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * Push settings: push_notification (on by default) and push_simple (off by default).
 */
public class SettingsPreferenceFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
