/*
 * Runs SMS verification: requestCode fills globals.mPhoneNum and gets the code sent before the
 * number is shown, and the confirm button sends the typed code and polls for the server's verdict.
 * CertificationActivity overrides requestCode to resume a pending verification instead of sending
 * a new code.
 */
package net.fentetec.memberapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * SMS verification of globals.mPhoneNum for the application ID; globals.mSMSexist selects the
 * reuse API for a number a member already holds. The right code returns to StartupActivity with
 * globals.mSMSret set.
 */
public class SMSActivity extends AppCompatActivity {

    /**
     * Protected so the subclass's requestCode can set the number and ID before they are used.
     */
    protected Globals globals;

    private EditText mCodeView;
    private boolean mRep = false;
    private int wt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        globals = (Globals) getApplication();
        setContentView(R.layout.activity_sms);

        // Must run before the number is shown, since the CertificationActivity override loads
        // mPhoneNum here.
        requestCode();

        TextView numberView = findViewById(R.id.sms_number_mes);
        numberView.setText(globals.mPhoneNum);
        mCodeView = findViewById(R.id.sms_code_inp);

        Button confirmButton = findViewById(R.id.sms_confirm_button);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set here and cleared at the end on every path, so one click runs one
                // verification.
                if (mRep) return;
                mRep = true;

                mCodeView.setError(null);
                String code = mCodeView.getText().toString();
                if (TextUtils.isEmpty(code)) {
                    mCodeView.setError(getString(R.string.error_field_required));
                    mCodeView.requestFocus();
                } else {
                    // The same mSMSexist flag that sent the code picks the verification call, so
                    // both use one route.
                    globals.API_RegistrationSMS(globals.API_GetApplicationID(), globals.mPhoneNum, code, globals.mSMSexist);
                    // Blocks the handler until the server answers; wt only counts the spins.
                    while (globals.API_RegistrationSMS_Wait() == false) {
                        wt++;
                    }

                    if (globals.API_CheckRegistrationSMS()) {
                        // StartupActivity reads mSMSret to know that verification succeeded.
                        globals.mSMSret = true;
                        Intent intent = new Intent(SMSActivity.this, StartupActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        // A wrong code keeps the screen open for another try; no new code is sent.
                        mCodeView.setError(getString(R.string.sms_err_code));
                        mCodeView.requestFocus();
                    }
                }
                mRep = false;
            }
        });
    }

    /**
     * Has the code sent and marks it pending, so that a later start can resume the verification
     * (CertificationActivity).
     */
    protected void requestCode() {
        globals.API_SendSMS(globals.API_GetApplicationID(), globals.mPhoneNum, globals.mSMSexist, false);
        // The pending marks below are written only after the send has answered.
        while (globals.API_SendSMS_Wait() == false) {
            wt++;
        }

        // CONFIRM and CONFIRMID are what CertificationActivity reads back to resume.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString("CONFIRM", globals.mPhoneNum);
        editor.putString("CONFIRMID", globals.API_GetApplicationID());
        editor.apply();
    }
}
