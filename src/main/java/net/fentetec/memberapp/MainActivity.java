package net.fentetec.memberapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Launcher: a stored application ID logs in at once (NaviActivity), otherwise registration
 * starts (StartupActivity). It has no screen of its own.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Globals globals = (Globals) getApplication();
        globals.GlobalsAllInit();

        Intent intent;
        if (globals.API_CheckApplicationMemberRegist()) {
            globals.mNaviLogin = 1;
            intent = new Intent(this, NaviActivity.class);
        } else {
            intent = new Intent(this, StartupActivity.class);
        }
        startActivity(intent);
        finish();
    }
}
