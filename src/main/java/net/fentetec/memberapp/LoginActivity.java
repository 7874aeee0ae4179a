/*
 * Logs a member in on the UI thread: after both fields are checked, the login request is sent and
 * polled until it answers, and a non-empty session key in globals.cpw counts as success. On
 * success the key is stored as CPW, the application ID is bound to the member, and NaviActivity
 * opens with mNaviLogin 2. On refusal an alert is shown and the screen stays.
 */
package net.fentetec.memberapp;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.firebase.iid.FirebaseInstanceId;

/**
 * Login with an existing ID (or the member's phone number) and password.
 */
public class LoginActivity extends AppCompatActivity {

    private Globals globals;

    private EditText mIdView;
    private EditText mPasswordView;
    private boolean mRep = false;
    private int wt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        globals = (Globals) getApplication();
        setContentView(R.layout.activity_login);

        mIdView = findViewById(R.id.login_id_inp);
        mPasswordView = findViewById(R.id.login_password_inp);

        Button loginButton = findViewById(R.id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mRep is set here and cleared at the end of every path, so one click runs the
                // handler once while it is busy.
                if (mRep) return;
                mRep = true;

                mIdView.setError(null);
                mPasswordView.setError(null);
                String id = mIdView.getText().toString();
                String pw = mPasswordView.getText().toString();

                // The ID is checked before the password, so with both empty only the ID field
                // shows the error.
                if (TextUtils.isEmpty(id)) {
                    mIdView.setError(getString(R.string.error_field_required));
                    mIdView.requestFocus();
                } else if (TextUtils.isEmpty(pw)) {
                    mPasswordView.setError(getString(R.string.error_field_required));
                    mPasswordView.requestFocus();
                } else {
                    // A refused login leaves cpw as it was, so it starts empty.
                    globals.cpw = "";
                    globals.API_LoginPremiumMember(id, pw, FirebaseInstanceId.getInstance().getToken());
                    // Blocks the handler until API_Login_Wait reports the request finished; wt
                    // only counts the spins.
                    while (globals.API_Login_Wait() == false) {
                        wt++;
                    }

                    // Any non-empty cpw means the server accepted the login, e.g. a wrong password
                    // leaves the "" set above and goes to the alert.
                    if (!"".equals(globals.cpw)) {
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this).edit();
                        editor.putString("CPW", globals.cpw);
                        editor.apply();

                        // Bind the application ID to this member by the session, and keep it for the next start.
                        globals.API_AddApplicationMember(globals.API_GetApplicationID(), "");
                        // Same polling as the login: the registration result is read only after
                        // this loop ends.
                        while (globals.API_AddApplicationMember_Wait() == false) {
                            wt++;
                        }
                        // The ID is recorded as registered only when the server confirms the
                        // binding, so a failed binding still opens the member area but leaves the
                        // next start without it.
                        if (globals.API_CheckMemberRegistSuccess()) {
                            globals.API_SetApplicationMemberRegist(globals.API_GetApplicationID());
                        }

                        // 2 marks a password login, as opposed to the 1 MainActivity sets for a
                        // start by stored application ID.
                        globals.mNaviLogin = 2;
                        Intent intent = new Intent(LoginActivity.this, NaviActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        new AlertDialog.Builder(LoginActivity.this)
                                .setTitle(getString(R.string.login_button))
                                .setMessage(getString(R.string.login_err_message))
                                .setPositiveButton("OK", null)
                                .show();
                    }
                }
                // Reached after validation errors, refusals and success alike, so the button works
                // again.
                mRep = false;
            }
        });
    }
}
