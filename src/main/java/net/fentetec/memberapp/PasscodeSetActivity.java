/*
 * Stores the lock settings that PasscodeInputActivity enforces: the on button saves a non-empty
 * code together with passcode_lock true, the off button only clears the flag. Both then reopen
 * NaviActivity, since the screen that opened this one is gone.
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

/**
 * Turns the passcode lock on with a code, or off; PasscodeInputActivity asks for the code at
 * login while "passcode_lock" is on.
 */
public class PasscodeSetActivity extends AppCompatActivity {

    private EditText mCodeView;
    /**
     * One editor serves both buttons; each click commits its own changes with apply.
     */
    private SharedPreferences.Editor mEditor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passcode);
        mEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        mCodeView = findViewById(R.id.passcode_inp);

        Button onButton = findViewById(R.id.passcode_button);
        onButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String code = mCodeView.getText().toString();
                // An empty code is refused, so turning the lock on never stores "".
                if (TextUtils.isEmpty(code)) {
                    mCodeView.setError(getString(R.string.error_field_required));
                    mCodeView.requestFocus();
                    return;
                }
                // Code and flag go out in one apply, so the lock is never on without the code just
                // typed.
                mEditor.putString("passcode", code);
                mEditor.putBoolean("passcode_lock", true);
                mEditor.apply();
                backToNavi();
            }
        });

        Button offButton = findViewById(R.id.passcode_off_button);
        offButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the flag changes: the old code stays stored and is ignored while the lock
                // is off.
                mEditor.putBoolean("passcode_lock", false);
                mEditor.apply();
                backToNavi();
            }
        });
    }

    // NaviActivity finished itself when it opened this screen
    private void backToNavi() {
        Intent intent = new Intent(this, NaviActivity.class);
        startActivity(intent);
        finish();
    }
}
