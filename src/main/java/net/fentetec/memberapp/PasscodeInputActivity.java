/*
 * Locks the member area behind the passcode that PasscodeSetActivity stored: the typed text must
 * equal the "passcode" preference before NaviActivity opens, otherwise the field shows an error
 * and the screen stays.
 */
package net.fentetec.memberapp;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * Passcode lock: only the stored code lets the member area open.
 */
public class PasscodeInputActivity extends AppCompatActivity {

    private EditText mCodeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passcode);
        mCodeView = findViewById(R.id.passcode_inp);
        // The layout is shared with PasscodeSetActivity; its off button has no use here.
        findViewById(R.id.passcode_off_button).setVisibility(View.GONE);

        Button okButton = findViewById(R.id.passcode_button);
        okButton.setText(R.string.passcode_input_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no stored code the default "" is compared, so an empty entry would open the
                // area.
                String stored = PreferenceManager.getDefaultSharedPreferences(PasscodeInputActivity.this).getString("passcode", "");
                if (mCodeView.getText().toString().equals(stored)) {
                    Intent intent = new Intent(PasscodeInputActivity.this, NaviActivity.class);
                    startActivity(intent);
                    // Finished so Back from NaviActivity does not return to the lock.
                    finish();
                } else {
                    mCodeView.setError(getString(R.string.passcode_err));
                    mCodeView.requestFocus();
                }
            }
        });
    }
}
