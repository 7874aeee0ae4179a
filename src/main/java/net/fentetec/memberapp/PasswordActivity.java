/*
 * Shows PasswordFragment as the whole content of the activity.
 */
package net.fentetec.memberapp;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Hosts PasswordFragment (ID and password change).
 */
public class PasswordActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On re-creation the fragment manager restores the fragment itself; adding it again would
        // stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new PasswordFragment())
                    .commit();
        }
    }
}
