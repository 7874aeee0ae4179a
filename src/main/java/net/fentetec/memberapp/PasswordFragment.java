/*
 * Lets the signed-in user pick a new ID and password: the current ID comes from the
 * application-wide Globals object, and the three inputs are validated in order. The request goes
 * through Globals, the handler polls until a reply is ready, and then it checks the result. On
 * success it stores the new ID, shows a toast, opens NaviActivity and finishes the host activity;
 * on failure it shows an alert. A second button opens a web page. Both click handlers share the
 * mRep flag to ignore a click while one is running.
 */
package net.fentetec.memberapp;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class PasswordFragment extends Fragment {
    private Globals globals;

    private View mProgressView;
    private View mLoginFormView;

    private TextView mNowIDTextView;
    private TextView mNowIDView;
    private EditText mNewID;
    private EditText mNowPass;
    private EditText mNewPass;
    private EditText mNewPass2;
    private Button mChangeButton;
    private Button mForgotButton;

    private SharedPreferences mPrefs;
    private SharedPreferences.Editor mEditor;

    private boolean mRep = false;
    /**
     * Counts polling iterations while waiting for the password change reply; only ever
     * incremented.
     */
    private int wt;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.activity_password, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        globals = (Globals) getActivity().getApplication();

        mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mEditor = mPrefs.edit();

        mNowIDTextView = view.findViewById(R.id.password_nowidtext_mes);
        mNowIDView = view.findViewById(R.id.password_nowid_mes);
        mNewID = view.findViewById(R.id.password_newid_inp);
        mNowPass = view.findViewById(R.id.password_nowpass_inp);
        mNewPass = view.findViewById(R.id.password_newpass_inp);
        mNewPass2 = view.findViewById(R.id.password_newpass2_inp);
        mChangeButton = view.findViewById(R.id.password_change_button);
        mForgotButton = view.findViewById(R.id.password_forgot_button);
        // The current-password field and the forgot button start hidden, so the forgot handler
        // runs only if that button is made visible.
        mNowPass.setVisibility(View.GONE);
        mForgotButton.setVisibility(View.GONE);

        mNowIDView.setText(globals.mUserID);

        mChangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mRep is set here and cleared after the handler finishes, on every path past this
                // check, validation failures included.
                if (mRep) {
                    //二回連続で実行できないようにする
                    return;
                } else {
                    mRep = true;
                }
                String id = mNewID.getText().toString();
                String ps1 = mNewPass.getText().toString();
                String ps2 = mNewPass2.getText().toString();
                // Checks stop at the first failure, so only one field shows an error at a time;
                // e.g. an empty ID is reported before any password problem.
                if (TextUtils.isEmpty(id)) {
                    mNewID.setError(getString(R.string.error_field_required));
                    mNewID.requestFocus();
                } else if (TextUtils.isEmpty(ps1)) {
                    mNewPass.setError(getString(R.string.error_field_required));
                    mNewPass.requestFocus();
                } else if (TextUtils.isEmpty(ps2)) {
                    mNewPass2.setError(getString(R.string.error_field_required));
                    mNewPass2.requestFocus();
                } else if (id.length() < 3 || id.length() > 32) {//とりあえず文字数だけ
                    mNewID.setError(getString(R.string.error_invalid_email));
                    mNewID.requestFocus();
                } else if (ps1.length() < 3) {//とりあえず文字数だけ
                    mNewPass.setError(getString(R.string.error_invalid_password));
                    mNewPass.requestFocus();
                } else if (ps1.length() > 32) {
                    mNewPass.setError(getString(R.string.error_invalid_password2));
                    mNewPass.requestFocus();
                } else if (!ps1.equals(ps2)) {
                    mNewPass2.setError(getString(R.string.error_invalid_password3));
                    mNewPass2.requestFocus();
                } else {
                    // Starts the change request, then the loop keeps calling the wait method
                    // inside this click handler until it returns true.
                    globals.API_ChangePassword(id, ps1);
                    while (globals.API_ChangePassword_Wait() == false) {
                        wt++;
                    }

                    // The result is read only once the wait has reported completion.
                    if (globals.API_CheckChangePassword()) {
                        // The new ID is stored in Globals before NaviActivity starts, so that
                        // activity sees it.
                        globals.mUserID = id;
                        Toast.makeText(getActivity(), getString(R.string.password_changed), Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(getActivity(), NaviActivity.class);
                        startActivity(intent);
                        // Finishing the host activity removes this screen from the back stack.
                        getActivity().finish();
                    } else {
                        new AlertDialog.Builder(getActivity())
                                .setTitle(getString(R.string.password_change_button))
                                .setMessage(getString(R.string.password_err_message))
                                .setPositiveButton("OK", null)
                                .show();
                    }
                }
                mRep = false;
            }
        });

        mForgotButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRep) {
                    //二回連続で実行できないようにする
                    return;
                } else {
                    mRep = true;
                }
                Uri uri = Uri.parse("http://members.example/forget/?MAG=sample");
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(i);
                mRep = false;
            }
        });
    }

}
