/*
 * Runs the app's first screen. It works out which phone number to register, asks a membership
 * service about that number, and leads the user to login, SMS confirmation or an explanatory
 * screen. onCreate checks storage permission and then takes one of three starts: a pending
 * confirmation stored in preferences, a return flagged by globals.mSMSret, or reading the device's
 * own number once READ_PHONE_STATE is granted. Click handlers call the API methods of the shared
 * Globals object, wait for each call to finish, read its check methods and switch screens with the
 * createScreen methods, which show and hide one fixed set of views. A successful registration
 * hands off to UserLoginTask, which posts a login request and stores the returned CPW, while
 * FuncTask runs the same flows on a worker thread with a timeout instead of the wait loops.
 */
package net.fentetec.memberapp;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class StartupActivity extends AppCompatActivity {

    /**
     * Application object cast to Globals. It carries the API calls and their results, and it
     * passes values such as mPhoneNum, mSMSret, mSMSexist and cpw to and from other screens.
     */
    private Globals globals;

    private Button mRegistButton;
    private Button mAnotherButton;
    private Button mNextButton;
    private Button mLoginButton;
    private Button mLoginaButton;
    private Button mDecideButton;
    private Button mRegist2Button;
    private Button mBackButton;
    private Button mBack2Button;
    private Button mShopButton;
    private Button mStartButton;
    private Button mMailButton;
    private Button mForceButton;
    private Button mExistButton;
    private Button mUseButton;

    private View mLoginFormView;
    private View mProgressView;
    /**
     * Static, so the reference is not tied to one activity instance. showProgress(false) relies on
     * it still holding the dialog that showProgress(true) created.
     */
    private static ProgressDialog waitDialog;
    private int waitResult;
    private long startTime;
    private long endTime;
    private long waitTime;

    /**
     * Default shared preferences: CONFIRM and CONFIRMID are read at startup and cleared through
     * mEditor, and the login task writes URL and CPW back through the same editor.
     */
    private SharedPreferences mPrefs;
    private SharedPreferences.Editor mEditor;

    /**
     * Login task that is running, or null; onPostExecute and onCancelled clear it.
     */
    private UserLoginTask mAuthTask = null;

    /**
     * Re-entry guard for the click handlers. Each handler returns at once if it is set, sets it on
     * entry and clears it before leaving, so a second tap during a running handler is ignored.
     */
    private boolean mRep = false;
    /**
     * Number the API and registration calls act on. It holds the detected number after
     * createScreenNormal, the typed number after Decide, or the number from globals after the SMS
     * return.
     */
    private String mPhoneNum;
    /**
     * Number detected by getPhoneNumber, or taken from globals on the SMS return;
     * createScreenNormal restores mPhoneNum from it.
     */
    private String mPhoneNumAuto;
    /**
     * Number shown by the NonUsable, MailmgAssign, ForceRegist, Confirm and ExistConfirm screens;
     * it is set just before one of those screens is drawn.
     */
    private String mPhoneNumChg;

    private TextView mInfoMesView;
    private TextView mInfoMes2View;
    private TextView mInfoMes3View;
    private TextView mInfoMes4View;
    private TextView mInfoMes5View;
    private TextView mPhoneNumView;
    private TextView mPhoneNum2View;
    private EditText mInputPhoneView;
    private TextView mExplMesView;
    private TextView mExpl2MesView;
    private TextView mExpl3MesView;
    private TextView mExpl4MesView;
    private TextView mExpl5MesView;
    private TextView mExpl6MesView;
    private TextView mExpl7MesView;
    private TextView mHideIDMesView;

    /**
     * Screen that Back2 returns to: 0 Normal, 1 NonUsable, 2 Another, 3 MailmgAssign, 4
     * ForceRegist. Only those five screen methods set it.
     */
    private int mBack = 0;

    /**
     * Request code for the READ_PHONE_STATE request; onRequestPermissionsResult ignores results
     * that carry any other code.
     */
    private final int REQUEST_PERMISSION = 3000;
    /**
     * False when READ_PHONE_STATE is not granted on Android M or later. It decides whether
     * onCreate asks for the permission or reads the number at once.
     */
    private boolean phonestate;
    /**
     * Set when no usable device number is known, because the permission was refused or the line
     * number was missing, the SIM was not ready or the number failed the pattern. createInitScreen
     * then takes its no-number path.
     */
    private boolean phonedisable = false;

    /**
     * CONFIRM preference value read in onCreate. FuncTask flow 2 uses it too, so onCreate must
     * have loaded it first.
     */
    private String mConfNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before anything that touches globals. The cast throws ClassCastException
        // unless the application object is a Globals.
        globals = (Globals)this.getApplication();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        mEditor = mPrefs.edit();

        // From Android M on, storage permission is granted at run time. Without it the activity
        // hands over to PermissionActivity and returns before setContentView, so none of the views
        // below exist on that path.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if(ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(this, PermissionActivity.class);
                startActivity(intent);
                finish();
                return;
            }
        }

        globals.GetAreaList();

        setContentView(R.layout.activity_startup);

        mInfoMesView  = findViewById(R.id.startup_numinfo_mes);
        mInfoMes2View = findViewById(R.id.startup_numinfo2_mes);
        mInfoMes3View = findViewById(R.id.startup_numinfo3_mes);
        mInfoMes4View = findViewById(R.id.startup_numinfo4_mes);
        mInfoMes5View = findViewById(R.id.startup_numinfo5_mes);
        mPhoneNumView = findViewById(R.id.startup_number_mes);
        mInputPhoneView = findViewById(R.id.startup_number_inp);
        mExplMesView  = findViewById(R.id.startup_expl_mes);
        mExpl2MesView = findViewById(R.id.startup_expl2_mes);
        mExpl3MesView = findViewById(R.id.startup_expl3_mes);
        mExpl4MesView = findViewById(R.id.startup_expl4_mes);
        mExpl5MesView = findViewById(R.id.startup_expl5_mes);
        mExpl6MesView = findViewById(R.id.startup_expl6_mes);
        mExpl7MesView = findViewById(R.id.startup_expl7_mes);
        mHideIDMesView = findViewById(R.id.startup_hideid_mes);

        mRegistButton = findViewById(R.id.startup_regist_button);
        mAnotherButton = findViewById(R.id.startup_another_button);
        mNextButton = findViewById(R.id.startup_next_button);
        mLoginButton = findViewById(R.id.startup_login_button);
        mLoginaButton = findViewById(R.id.startup_logina_button);
        mDecideButton = findViewById(R.id.startup_decide_button);
        mRegist2Button = findViewById(R.id.startup_regist2_button);
        mBackButton = findViewById(R.id.startup_back_button);
        mBack2Button = findViewById(R.id.startup_back2_button);
        mShopButton = findViewById(R.id.startup_shop_button);
        mStartButton = findViewById(R.id.startup_noregist_button);
        mMailButton = findViewById(R.id.startup_mailstart_button);
        mForceButton = findViewById(R.id.startup_forcestart_button);
        mExistButton = findViewById(R.id.startup_existing_button);
        mUseButton = findViewById(R.id.startup_use_button);

        mLoginFormView = findViewById(R.id.startup_form);
        mProgressView = findViewById(R.id.startup_progress);

        // The phone field can take focus by touch but starts without it, so the keyboard stays
        // closed until createScreenEditNumber calls requestFocus.
        mInputPhoneView.setFocusable(true);
        mInputPhoneView.setFocusableInTouchMode(true);
        mInputPhoneView.clearFocus();

        // A non-empty CONFIRM value sends startup down the stored-confirmation path, which looks
        // up the application ID saved under CONFIRMID. An empty value skips straight to the normal
        // setup.
        mConfNum = mPrefs.getString("CONFIRM", "");
        if (!"".equals(mConfNum)) {
            String conf_appid = mPrefs.getString("CONFIRMID", "");

            globals.API_GetApplicationStatus(conf_appid, "");
            // Spins on the UI thread, incrementing wt, until the status call reports finished. The
            // checks below run only after the loop ends, and every later wait loop follows the
            // same pattern.
            while (globals.API_GetApplicationStatus_Wait() == false) {
                wt++;
            }

            // A pending certification opens CertificationActivity and stops here. CONFIRM is still
            // set at this point, so the same check runs again on the next start.
            if(globals.API_ChechCertification()){
                Intent intent = new Intent(this, CertificationActivity.class);
                startActivity(intent);
                finish();
                return;
            }

            // Clearing CONFIRM makes this branch run once per stored value. Whatever the member
            // check below says, the next start goes through the normal setup.
            mEditor.putString("CONFIRM", "");
            mEditor.apply();

            // An application already registered as a member logs in at once. The stored CONFIRM
            // value becomes globals.mPhoneNum, and returning skips the rest of onCreate; the login
            // task and its dialog take over from here (a failed login starts the app again).
            if(globals.API_CheckApplicationMember()){

                // The stored CONFIRM value is a phone number here, and it becomes the number the
                // login path works with.
                globals.mPhoneNum = mConfNum;

                mAuthTask = new UserLoginTask(globals.API_GetApplicationID());
                mAuthTask.execute((Void) null);

                return;
            }
        }

        // Registers mPhoneNum, which createScreenNormal set to the detected number. If the service
        // rejects the number, two status lookups run in order (by phone number, then by the
        // application ID that globals reports afterwards), and the assign and reset checks pick
        // the next screen. A usable number is registered with the third argument false, and
        // success starts UserLoginTask.
        mRegistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every path below clears mRep again before the handler returns.
                if (mRep) return;
                mRep = true;
                // Shown and dismissed within this same call. The wait loops and the API calls run
                // between the two showProgress calls.
                showProgress(true);

                globals.API_CheckUsablePhoneNumber(mPhoneNum);
                while (globals.API_CheckUsablePhoneNumber_Wait() == false) {
                    wt++;
                }

                if(!globals.API_ChechPhoneNumberUsable())
                {
                    globals.API_GetApplicationStatus("", mPhoneNum);
                    while (globals.API_GetApplicationStatus_Wait() == false) {
                        wt++;
                    }

                    globals.API_GetApplicationStatus(globals.API_GetApplicationID(), "");
                    while (globals.API_GetApplicationStatus_Wait() == false) {
                        wt++;
                    }

                    // Copies the number because the screens chosen next format mPhoneNumChg, not
                    // mPhoneNum.
                    mPhoneNumChg = mPhoneNum;

                    if(globals.API_CheckAssignMember()){
                        createScreenMailmgAssign();
                    }
                    else if(globals.API_CheckResetMember()){
                        createScreenForceRegist();
                    }
                    else {
                        createScreenNonUsable();
                    }
                }
                else
                {
                    // Passing false is the only difference from the Force handler, which registers
                    // the same number with true.
                    globals.API_RegistApplicationMember(globals.API_GetApplicationID(), mPhoneNum, false);
                    while (globals.API_RegistApplicationMember_Wait() == false) {
                        wt++;
                    }

                    // On failure the user stays on the Normal screen with an error dialog, and
                    // mRep is cleared below so the button can be tapped again.
                    if(globals.API_CheckMemberRegistSuccess())
                    {
                        mAuthTask = new UserLoginTask(globals.API_GetApplicationID());
                        mAuthTask.execute((Void) null);
                    }
                    else
                    {
                        // 登録失敗
                        new AlertDialog.Builder(StartupActivity.this)
                                .setTitle(getString(R.string.regist_err_title))
                                .setMessage(getString(R.string.startup_reg_err))
                                .setPositiveButton("OK", null)
                                .show();
                    }
                }

                showProgress(false);
                mRep = false;
            }
        });


        // Another and Next both open number entry. Neither changes mBack, so Back2 on the entry
        // screen returns to the screen that was showing before.
        mAnotherButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mRep) return;
                mRep = true;
                createScreenEditNumber();
                mRep = false;
            }
        });


        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mRep) return;
                mRep = true;
                createScreenEditNumber();
                mRep = false;
            }
        });

        // Adds the number with API_AddApplicationMember instead of registering it. On success it
        // starts the login and closes the keyboard using the tapped button's window token.
        mMailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mRep) return;
                mRep = true;

                // Uses mPhoneNum, which equals the mPhoneNumChg shown on the MailmgAssign screen,
                // because the Regist handler copied one into the other before drawing it.
                globals.API_AddApplicationMember(globals.API_GetApplicationID(), mPhoneNum);
                while (globals.API_AddApplicationMember_Wait() == false) {
                    wt++;
                }

                if(globals.API_CheckMemberRegistSuccess())
                {
                    mAuthTask = new UserLoginTask(globals.API_GetApplicationID());
                    mAuthTask.execute((Void) null);

                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                else
                {
                    // 登録失敗
                    new AlertDialog.Builder(StartupActivity.this)
                            .setTitle(getString(R.string.regist_err_title))
                            .setMessage(getString(R.string.startup_reg_err))
                            .setPositiveButton("OK", null)
                            .show();
                }

                mRep = false;
            }
        });

        // Same as registering a usable number, but passes true as the third argument. The button
        // is shown only on the ForceRegist screen, which the reset check selects.
        mForceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mRep) return;
                mRep = true;

                globals.API_RegistApplicationMember(globals.API_GetApplicationID(), mPhoneNum, true);
                while (globals.API_RegistApplicationMember_Wait() == false) {
                    wt++;
                }

                if(globals.API_CheckMemberRegistSuccess())
                {
                    mAuthTask = new UserLoginTask(globals.API_GetApplicationID());
                    mAuthTask.execute((Void) null);

                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                }
                else
                {
                    // 登録失敗
                    new AlertDialog.Builder(StartupActivity.this)
                            .setTitle(getString(R.string.regist_err_title))
                            .setMessage(getString(R.string.startup_reg_err))
                            .setPositiveButton("OK", null)
                            .show();
                }
                mRep = false;
            }
        });

        // Opens LoginActivity and finishes this activity. finish does not stop the method, so mRep
        // is still cleared afterwards.
        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mRep) return;
                mRep = true;

                Intent intent = new Intent(StartupActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();

                mRep = false;
            }
        });

        // Same action as mLoginButton.
        mLoginaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mRep) return;
                mRep = true;

                Intent intent = new Intent(StartupActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();

                mRep = false;
            }
        });

        // Checks the typed number, then asks the service about it. Nothing is registered here; the
        // outcome only chooses the Confirm, ExistConfirm or NonUsable screen.
        mDecideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mRep) return;
                mRep = true;

                // Reset errors.
                mInputPhoneView.setError(null);

                // Store values at the time of the login attempt.
                String phoneno = mInputPhoneView.getText().toString();

                View focusView = null;

                // Check for a valid phone number.
                if (TextUtils.isEmpty(phoneno)) {
                    focusView = mInputPhoneView;
                    mInputPhoneView.setError(getString(R.string.startup_err_noinput));
                    focusView.requestFocus();
                    mRep = false;
                }
                else if (!phoneno.matches("^(070|080|090)\\d{4}\\d{4}$")) {
                    focusView = mInputPhoneView;
                    mInputPhoneView.setError(getString(R.string.startup_err_phone));
                    focusView.requestFocus();
                    mRep = false;
                }
                else {
                    // Both fields take the typed number: mPhoneNum for the API calls and a later
                    // registration, mPhoneNumChg for the screen drawn next.
                    mPhoneNumChg = phoneno;
                    mPhoneNum = phoneno;

                    globals.API_CheckUsablePhoneNumber(mPhoneNum);
                    while (globals.API_CheckUsablePhoneNumber_Wait() == false) {
                        wt++;
                    }

                    // A rejected number gets one status lookup by phone number. If the assign
                    // check passes, ExistConfirm offers SMS confirmation; otherwise NonUsable is
                    // shown. An accepted number goes to the Confirm screen.
                    if(!globals.API_ChechPhoneNumberUsable())
                    {
                        globals.API_GetApplicationStatus("", mPhoneNum);
                        while (globals.API_GetApplicationStatus_Wait() == false) {
                            wt++;
                        }

                        if(globals.API_CheckAssignMember()){
                            createScreenExistConfirm();
                        }else{
                            // Writes the same text that createScreenNonUsable writes next, because
                            // mPhoneNumChg equals mPhoneNum here; 09012345678 shows as
                            // 090-1234-5678.
                            mPhoneNumView.setText(mPhoneNum.substring(0,3) + "-" + mPhoneNum.substring(3,7) + "-" + mPhoneNum.substring(7,11));

                            createScreenNonUsable();
                        }
                    }
                    else{
                        createScreenConfirm();
                    }

                    mRep = false;
                }
            }
        });

        // Reached from the Confirm screen. It hands the number to SMSActivity through globals with
        // mSMSexist false and finishes this screen.
        mRegist2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mRep) return;
                mRep = true;
                showProgress(true);

                // globals.mPhoneNum is also what onCreate's mSMSret branch reads back when this
                // activity starts again with that flag set.
                globals.mPhoneNum = mPhoneNum;
                globals.mSMSexist = false;

                Intent intent = new Intent(StartupActivity.this, SMSActivity.class);
                startActivity(intent);
                finish();

                showProgress(false);
                mRep = false;
            }
        });

        // Same hand-off with mSMSexist true. It is reached from ExistConfirm, the screen drawn
        // when the assign check passed for a typed number.
        mExistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mRep) return;
                mRep = true;
                showProgress(true);

                globals.mPhoneNum = mPhoneNum;
                globals.mSMSexist = true;

                Intent intent = new Intent(StartupActivity.this, SMSActivity.class);
                startActivity(intent);
                finish();

                showProgress(false);
                mRep = false;
            }
        });

        // Shown only on the SMS confirmation screen. It adds the number to the application in the
        // same way as the Mail button.
        mUseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mRep) return;
                mRep = true;

                globals.API_AddApplicationMember(globals.API_GetApplicationID(), mPhoneNum);
                while (globals.API_AddApplicationMember_Wait() == false) {
                    wt++;
                }

                if(globals.API_CheckMemberRegistSuccess())
                {
                    mAuthTask = new UserLoginTask(globals.API_GetApplicationID());
                    mAuthTask.execute((Void) null);

                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                else
                {
                    // 登録失敗
                    new AlertDialog.Builder(StartupActivity.this)
                            .setTitle(getString(R.string.regist_err_title))
                            .setMessage(getString(R.string.startup_reg_err))
                            .setPositiveButton("OK", null)
                            .show();
                }
                mRep = false;
            }
        });

        // Back on the Confirm screen returns to number entry so that a different number can be
        // typed.
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mRep) return;
                mRep = true;
                createScreenEditNumber();
                mRep = false;
            }
        });

        // Redraws the screen recorded in mBack, so number entry returns to the screen it was
        // opened from.
        mBack2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mRep) return;
                mRep = true;
                // For example, Next on the Another screen (mBack 2) opens number entry, and Back2
                // then redraws Another. A value outside 0 to 4 leaves the current screen as it is.
                switch (mBack) {
                    case 0:
                        createScreenNormal();
                        break;
                    case 1:
                        createScreenNonUsable();
                        break;
                    case 2:
                        createScreenAnother();
                        break;
                    case 3:
                        createScreenMailmgAssign();
                        break;
                    case 4:
                        createScreenForceRegist();
                        break;
                    default:
                        break;
                }
                mRep = false;
            }
        });

        // Opens the link in whichever app handles ACTION_VIEW; this activity keeps running
        // underneath.
        mShopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mRep) return;
                mRep = true;

                Uri uri = Uri.parse("http://www.shop-site.example/?DOC=group");
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(i);

                mRep = false;
            }
        });

        mStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mRep) return;
                mRep = true;

                mRep = false;
            }
        });

        // Ties the soft keyboard to the phone field. It opens when the field gains focus, as
        // createScreenEditNumber's requestFocus causes, and closes when another screen's
        // clearFocus removes the focus.
        mInputPhoneView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    inputMethodManager.showSoftInput(v, InputMethodManager.SHOW_FORCED);
                }
                else {
                    InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });

        // Below Android M the permission is granted at install time, so phonestate stays true
        // there.
        phonestate = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if(ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                phonestate = false;
            }
        }
        // When globals.mSMSret is set, the number in globals becomes both mPhoneNum and
        // mPhoneNumAuto. Its status is looked up by phone number and the SMS confirmation screen
        // is drawn. The flag is then cleared so that a later start does not repeat this path.
        if(globals.mSMSret)
        {
            mPhoneNum = globals.mPhoneNum;
            mPhoneNumAuto = mPhoneNum;

            globals.API_GetApplicationStatus("", mPhoneNum);
            while (globals.API_GetApplicationStatus_Wait() == false) {
                wt++;
            }

            createScreenSMSConfirm();

            globals.mSMSret = false;
        }
        else if(phonestate == false){
            // Hides the form until onRequestPermissionsResult has read the number and drawn the
            // first screen.
            mLoginFormView.setVisibility(View.GONE);
            requestPhoneStatePermission();
        }
        else
        {
            // getPhoneNumber must run first, because it sets mPhoneNumAuto and phonedisable, which
            // createInitScreen reads.
            getPhoneNumber();
            createInitScreen();
        }
    }
    
    /**
     * Draws the first screen. With a detected number it shows the Normal screen, creates an
     * application ID from the number and looks up that ID's status. If the application is already
     * a member it starts the login at once; otherwise the user stays on Normal. Without a number
     * it creates an ID without one and shows the Another screen, which leads to number entry.
     */
    private void createInitScreen() {
        if(phonedisable == false) {
            // createScreenNormal formats mPhoneNumAuto. phonedisable is false only when
            // getPhoneNumber kept a number that passed the pattern, so the 11 characters its
            // substrings need are present.
            createScreenNormal();
            showProgress(true);

            // The application ID is created first because the status lookup below asks globals for
            // that ID.
            globals.API_CreateApplicationID(mPhoneNum);
            while (globals.API_CreateApplicationID_Wait() == false) {
                wt++;
            }

            globals.API_GetApplicationStatus(globals.API_GetApplicationID(), "");
            while (globals.API_GetApplicationStatus_Wait() == false) {
                wt++;
            }

            if(globals.API_CheckApplicationMember()){

                // Puts the number into globals for the login path, in the same way as onCreate's
                // CONFIRM branch.
                globals.mPhoneNum = mPhoneNum;

                mAuthTask = new UserLoginTask(globals.API_GetApplicationID());
                mAuthTask.execute((Void)null);

            }

            showProgress(false);
        } else {
            // Without a number the application ID is made without one.
            globals.API_CreateApplicationIDnp();
            while (globals.API_CreateApplicationID_Wait() == false) {
                wt++;
            }

            createScreenAnother();
        }
    }

    /**
     * Copies the device ID, the subscriber ID and the line number into globals, and keeps the
     * number only when the SIM is ready and the number passes the 070/080/090 pattern. Any failure
     * leaves globals.PHONE_NUMBER null, which sets phonedisable. It is called only after
     * phonestate was found true or the permission was granted.
     */
    private void getPhoneNumber() {
        TelephonyManager mTelephonyMgr;
        mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (mTelephonyMgr != null) {
            globals.IMEI = mTelephonyMgr.getDeviceId();
            globals.IMSI = mTelephonyMgr.getSubscriberId();
            globals.PHONE_NUMBER = mTelephonyMgr.getLine1Number();

            int simState = mTelephonyMgr.getSimState();

            // The number is dropped if the line number is missing or the SIM is in any state other
            // than SIM_STATE_READY.
            if(globals.PHONE_NUMBER == null || simState != TelephonyManager.SIM_STATE_READY) {
                globals.PHONE_NUMBER = null;
            }
            else {
                mPhoneNum = globals.PHONE_NUMBER;

                // 09012345678 passes and shows as 090-1234-5678. A number in international form
                // such as +819012345678 fails the pattern and is dropped.
                if (isPhoneNumValid()) {
                    mPhoneNumView.setText(mPhoneNum.substring(0, 3) + "-" + mPhoneNum.substring(3, 7) + "-" + mPhoneNum.substring(7, 11));
                    mPhoneNumAuto = mPhoneNum;
                } else {
                    globals.PHONE_NUMBER = null;
                }
            }
        }
        else {
            globals.PHONE_NUMBER = null;
        }

        // Every failure above ends with PHONE_NUMBER null, so each of them sets phonedisable here.
        if(globals.PHONE_NUMBER == null) {
            phonedisable = true;
        }
    }

    /**
     * Applies the same pattern that the Decide handler uses for typed input. A null or empty
     * mPhoneNum fails the first check, because TextUtils.isEmpty treats null as empty.
     */
    private boolean isPhoneNumValid() {
        if (TextUtils.isEmpty(mPhoneNum)) {
            return false;
        } else if (!mPhoneNum.matches("^(070|080|090)\\d{4}\\d{4}$")) {
            return false;
        }
        return true;
    }


    /**
     * Both branches make the same request; only the second also shows a toast. The platform
     * returns false from shouldShowRequestPermissionRationale on the first request and after the
     * user chose not to be asked again, so the toast appears in those cases.
     */
    private void requestPhoneStatePermission(){
        if(ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_PHONE_STATE)){
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_PHONE_STATE}, REQUEST_PERMISSION);
        } else {
            Toast toast = Toast.makeText(this, getString(R.string.regist_perm_deny), Toast.LENGTH_LONG);
            toast.show();

            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_PHONE_STATE}, REQUEST_PERMISSION);
        }
    }

    /**
     * Whether the permission is granted or refused, createInitScreen runs and the form hidden in
     * onCreate is shown again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        if(requestCode == REQUEST_PERMISSION){
            // An empty grantResults array, which the platform reports when the request is
            // interrupted, counts as a refusal. A grant can still end in phonedisable if
            // getPhoneNumber finds no usable number.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                getPhoneNumber();
            } else {
                phonedisable = true;
            }
            createInitScreen();
            mLoginFormView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Represents an asynchronous login task that fetches the user's CPW
     * for the given application ID.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Application ID sent as APPID in the login request.
         */
        private final String mAppid;
        /**
         * Actual outcome of the login. doInBackground returns true on every path, so onPostExecute
         * reads this field instead of its argument. It stays false unless an HTTP 200 response
         * yields a non-empty CPW.
         */
        private boolean mLoginSuccess;

        UserLoginTask(String appid) {
            mAppid = appid;
        }

        /**
         * Posts CMD=login with the application ID, the Firebase token, and a time string with its
         * HT value. It then reads the response line by line into globals.cpw. Every exception is
         * caught and printed, so a network or parse failure only leaves mLoginSuccess false.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            {

                try {

                    String urlSt = "https://member-api.example/api/appuser/index.cgi";

                    URL url;
                    HttpURLConnection con = null;
                    String postData = "";
                    try {
                        url = new URL(urlSt);
                        con = (HttpURLConnection) url.openConnection();
                        con.setRequestMethod("POST");
                        // Redirects are not followed, so a redirect status is not HTTP_OK and the
                        // login counts as failed.
                        con.setInstanceFollowRedirects(false);
                        con.setDoInput(true);
                        con.setDoOutput(true);
                        con.connect();

                        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

                        String tm = Globals.getNowDate();

                        // HT is derived from the same tm string, so the TIME and HT values sent
                        // together come from one getNowDate call.
                        String ht = Globals.getHT(tm);

                        // Only the token goes through Uri.encode; the application ID and the time
                        // are placed in the body as they are.
                        postData = "CMD=login&APPID="+mAppid+"&TOKEN="+Uri.encode(refreshedToken)+"&TIME="+tm+"&HT="+ht;

                        OutputStream out = null;
                        try {
                            out = con.getOutputStream();
                            // The body is sent as UTF-8 bytes. An IOException while writing is
                            // printed, and the task still goes on to read the response code.
                            out.write(postData.getBytes("UTF-8"));
                            out.flush();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            if (out != null) {
                                out.close();
                            }
                        }

                        String line;
                        try {

                            int status = con.getResponseCode();
                            if (status == HttpURLConnection.HTTP_OK) {
                                String conType = con.getHeaderField("Content-Type");
                                // Shift-JIS is used unless Content-Type names a charset. For
                                // example, "text/html; charset=UTF-8" loses its spaces, splits
                                // into "text/html" and "charset=UTF-8", and yields UTF-8. A
                                // missing header makes replace throw, and the catch at the end of
                                // this block turns that into a failed login.
                                String charset = "Shift-JIS";
                                String[] items = conType.replace(" ","").split(";");
                                for (String item : items){
                                    if (item.startsWith("charset=")) {
                                        charset = item.substring("charset=".length());
                                        break;
                                    }
                                }

                                BufferedReader br;
                                try {
                                    InputStream in = con.getInputStream(); // InputStreamの取得
                                    br = new BufferedReader(new InputStreamReader(in, charset));
                                } catch (Exception e) {
                                    // Fall back to the error stream
                                    System.out.println(con.getResponseCode() + " " + con.getResponseMessage());

                                    InputStream in = con.getErrorStream();
                                    br = new BufferedReader(new InputStreamReader(in, charset));
                                }
                                while((line = br.readLine()) != null){
                                    // Each line loses its first and last character before parsing,
                                    // so a line such as [{"CPW":"abc"}] becomes the object
                                    // {"CPW":"abc"}. With several lines, the last one decides
                                    // globals.cpw; with no lines, globals.cpw keeps whatever it
                                    // held before.
                                    JSONObject json = new JSONObject(line.substring(1,line.length()-1));
                                    // A CPW that is absent or JSON null is stored as an empty
                                    // string, which the check below treats as a failure.
                                    if(!json.isNull("CPW")) {
                                        globals.cpw = json.getString("CPW");
                                    } else {
                                        globals.cpw = "";
                                    }
                                }
                                br.close();
                                if("".equals(globals.cpw)){

                                    mLoginSuccess = false;
                                } else {

                                    mLoginSuccess = true;
                                }
                             }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } finally {
                        if (con != null) con.disconnect();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Returns true whatever happened; the outcome travels in mLoginSuccess.
                return true;
            }
        }

        /**
         * Runs on the UI thread. On success it saves CPW in preferences with URL cleared, then
         * shows a dialog whose OK reports the registration through API_SetApplicationMemberRegist
         * and opens NaviActivity. On failure it shows an error dialog.
         */
        @Override
        protected void onPostExecute(final Boolean success) {
            mAuthTask = null;

            if (mLoginSuccess) {

                mEditor.putString("URL", "");
                mEditor.putString("CPW", globals.cpw);
                mEditor.apply();

                new AlertDialog.Builder(StartupActivity.this)
                        .setTitle(getString(R.string.dialog_title))
                        .setMessage(getString(R.string.dialog_message))
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // The registration report comes only after the user confirms the
                                // dialog, not when the CPW is received.
                                globals.API_SetApplicationMemberRegist(globals.API_GetApplicationID());

                                Intent intent = new Intent(StartupActivity.this, NaviActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        })
                        .show();

            } else {
                // 登録失敗 (onCreate left before setting up this screen for a pending application:
                // OK starts the app again)
                new AlertDialog.Builder(StartupActivity.this)
                        .setTitle(getString(R.string.regist_err_title))
                        .setMessage(getString(R.string.regist_err_message))
                        .setPositiveButton("OK", mRegistButton.hasOnClickListeners() ? null : new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(StartupActivity.this, MainActivity.class));
                                finish();
                            }
                        })
                        .show();

            }
        }

        /**
         * A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the reference is
         * cleared here as well.
         */
        @Override
        protected void onCancelled() {
            mAuthTask = null;
        }
    }

    /**
     * Shows a spinner dialog with a fixed message, or dismisses it. Calls must come in pairs of
     * true then false, because false dereferences the static waitDialog that only true sets.
     */
    private void showProgress(boolean enable){
        if (enable) {
            waitDialog = new ProgressDialog(StartupActivity.this);
            waitDialog.setMessage("ネットワーク接続中...");
            waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            waitDialog.show();
        }
        else{
            waitDialog.dismiss();
            waitDialog = null;
        }
    }

    /**
     * Counter that every wait loop increments while it polls a _Wait method.
     */
    private int wt;

    /**
     * View whose window token FuncTask flows 4, 5 and 7 use to close the keyboard.
     */
    private View mCurrentView;

    /**
     * Runs one of eight numbered flows on a worker thread, each mirroring a path above: 1
     * first-screen setup with a number, 2 stored confirmation, 3 Regist, 4 Mail, 5 Force, 6
     * Decide, 7 Use, 8 the SMS return. After each API call, checkTimeOut takes the place of the
     * wait loop. A spinner shows from onPreExecute until onPostExecute.
     */
    public class FuncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Each task owns its own dialog, separate from the static one that showProgress uses.
         */
        private ProgressDialog progressDialog;
        /**
         * Flow number from 1 to 8; other values do nothing and still return true.
         */
        private int mFuncNo;
        FuncTask(int funcno) {
            mFuncNo = funcno;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(StartupActivity.this);
            progressDialog.setMessage("ネットワーク接続中...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        /**
         * Only a false result shows the error dialog. Its OK clears mRep for flows 3 to 7, and for
         * flow 8 it draws the SMS confirmation screen and clears globals.mSMSret, as the flow
         * itself would have done. Flows 1 and 2 get no follow-up.
         */
        @Override
        protected void onPostExecute(Boolean success) {
            progressDialog.dismiss();
            progressDialog = null;

            if (!success){
                new AlertDialog.Builder(StartupActivity.this)
                        .setMessage("通信エラーが発生しました")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch(mFuncNo){
                                    case 3:
                                    case 4:
                                    case 5:
                                    case 6:
                                    case 7:
                                        mRep = false;
                                        break;
                                    case 8:
                                        createScreenSMSConfirm();
                                        globals.mSMSret = false;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        })
                        .show();
            }
        }

        // Waits while the API is busy; returns true after 15 seconds
        private boolean checkTimeOut(){
            // Polls API_CheckBusy until it reports idle or 15 whole seconds have passed. It
            // returns true in the second case, or when the request ended without an answer.
            // Elapsed time is counted in whole seconds modulo 60, so 16,400 ms gives 16 % 60 = 16,
            // which counts as a timeout. startTime and endTime are activity fields that every
            // FuncTask reuses.
            startTime = endTime = System.currentTimeMillis();

            // endTime is refreshed only after each busy check, so the condition is tested against
            // the latest time on every pass.
            while (((endTime - startTime) / 1000) % 60 < globals.TIME_OUT_WAIT){
                if (!globals.API_CheckBusy()){
                    break;
                }

                endTime = System.currentTimeMillis();
            }

            // This repeats the loop condition. A break on idle after, say, 3 s returns whether that
            // request ended without an answer, while running the loop out returns true.
            if (((endTime - startTime) / 1000) % 60 >= globals.TIME_OUT_WAIT){
                return true;
            }

            // Reached only after the API reported idle within the limit, so the result depends on
            // whether that request got an answer.
            return globals.API_CheckNoAnswer();
        }

        /**
         * Returns false as soon as any checkTimeOut call reports a timeout or an unanswered
         * request, which skips the rest of that flow. Otherwise it returns true, including for an
         * unknown flow number.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            switch(mFuncNo) {
                case 1:
                    globals.API_CreateApplicationID(mPhoneNum);
                    if (checkTimeOut()) return false;

                    globals.API_GetApplicationStatus(globals.API_GetApplicationID(), "");
                    if (checkTimeOut()) return false;

                    // As in createInitScreen, a member application logs in at once. The login task
                    // is started with execute, which uses the default serial executor, not the
                    // thread pool this task runs on.
                    if (globals.API_CheckApplicationMember()) {
                        globals.mPhoneNum = mPhoneNum;
                        mAuthTask = new UserLoginTask(globals.API_GetApplicationID());
                        mAuthTask.execute((Void) null);
                    }
                    break;

                case 2:
                    // Same steps as onCreate's CONFIRM branch, with a timeout in place of the wait
                    // loop.
                    String conf_appid = mPrefs.getString("CONFIRMID", "");

                    globals.API_GetApplicationStatus(conf_appid, "");
                    if (checkTimeOut()) return false;

                    // finish ends the activity and break leaves the switch, so the flow returns
                    // true with CONFIRM still stored, just as onCreate leaves it on this path.
                    if(globals.API_ChechCertification()){
                        Intent intent = new Intent(StartupActivity.this, CertificationActivity.class);
                        startActivity(intent);
                        finish();
                        break;
                    }

                    mEditor.putString("CONFIRM", "");
                    mEditor.apply();

                    if(globals.API_CheckApplicationMember()){
                        // Reads mConfNum, which only onCreate sets, so this flow depends on
                        // onCreate having read CONFIRM.
                        globals.mPhoneNum = mConfNum;
                        mAuthTask = new UserLoginTask(globals.API_GetApplicationID());
                        mAuthTask.execute((Void) null);
                    }
                    break;

                case 3:
                    globals.API_CheckUsablePhoneNumber(mPhoneNum);
                    if (checkTimeOut()) return false;

                    // Same decision as the Regist handler: the assign check leads to MailmgAssign,
                    // the reset check to ForceRegist, and anything else to NonUsable.
                    if (!globals.API_ChechPhoneNumberUsable()) {
                        globals.API_GetApplicationStatus("", mPhoneNum);
                        if (checkTimeOut()) return false;

                        globals.API_GetApplicationStatus(globals.API_GetApplicationID(), "");
                        if (checkTimeOut()) return false;

                        mPhoneNumChg = mPhoneNum;

                        if (globals.API_CheckAssignMember()) {
                            createScreenMailmgAssign();
                        } else if (globals.API_CheckResetMember()) {
                            createScreenForceRegist();
                        } else {
                            createScreenNonUsable();
                        }
                    } else {
                        // false here and true in flow 5 mirror the Regist and Force handlers.
                        globals.API_RegistApplicationMember(globals.API_GetApplicationID(), mPhoneNum, false);
                        if (checkTimeOut()) return false;

                        if (globals.API_CheckMemberRegistSuccess()) {
                            mAuthTask = new UserLoginTask(globals.API_GetApplicationID());
                            mAuthTask.execute((Void) null);

                        } else {
                            // 登録失敗
                            new AlertDialog.Builder(StartupActivity.this)
                                    .setTitle(getString(R.string.regist_err_title))
                                    .setMessage(getString(R.string.startup_reg_err))
                                    .setPositiveButton("OK", null)
                                    .show();
                        }
                    }
                    break;

                case 4:
                    globals.API_AddApplicationMember(globals.API_GetApplicationID(), mPhoneNum);
                    if (checkTimeOut()) return false;

                    if (globals.API_CheckMemberRegistSuccess()) {
                        mAuthTask = new UserLoginTask(globals.API_GetApplicationID());
                        mAuthTask.execute((Void) null);

                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        // Closes the keyboard with mCurrentView's window token, where the Mail
                        // handler uses the tapped view's token.
                        imm.hideSoftInputFromWindow(mCurrentView.getWindowToken(), 0);
                    } else {
                        // 登録失敗
                        new AlertDialog.Builder(StartupActivity.this)
                                .setTitle(getString(R.string.regist_err_title))
                                .setMessage(getString(R.string.startup_reg_err))
                                .setPositiveButton("OK", null)
                                .show();
                    }
                    break;

                case 5:
                    globals.API_RegistApplicationMember(globals.API_GetApplicationID(), mPhoneNum, true);
                    if (checkTimeOut()) return false;

                    if (globals.API_CheckMemberRegistSuccess()) {
                        mAuthTask = new UserLoginTask(globals.API_GetApplicationID());
                        mAuthTask.execute((Void) null);

                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(mCurrentView.getWindowToken(), 0);

                    } else {
                        // 登録失敗
                        new AlertDialog.Builder(StartupActivity.this)
                                .setTitle(getString(R.string.regist_err_title))
                                .setMessage(getString(R.string.startup_reg_err))
                                .setPositiveButton("OK", null)
                                .show();
                    }
                    break;

                case 6:
                    globals.API_CheckUsablePhoneNumber(mPhoneNum);
                    if (checkTimeOut()) return false;

                    // Same decision as the Decide handler; the number must already be in
                    // mPhoneNum, because this flow does no pattern check of its own.
                    if (!globals.API_ChechPhoneNumberUsable()) {
                        globals.API_GetApplicationStatus("", mPhoneNum);
                        if (checkTimeOut()) return false;

                        if (globals.API_CheckAssignMember()) {
                            createScreenExistConfirm();
                        } else {
                            // The same 3-4-4 split as elsewhere, so mPhoneNum must hold at least
                            // 11 characters.
                            mPhoneNumView.setText(mPhoneNum.substring(0, 3) + "-" + mPhoneNum.substring(3, 7) + "-" + mPhoneNum.substring(7, 11));
                            createScreenNonUsable();
                        }
                    } else {
                        createScreenConfirm();
                    }
                    break;

                case 7:
                    globals.API_AddApplicationMember(globals.API_GetApplicationID(), mPhoneNum);
                    if (checkTimeOut()) return false;

                    if (globals.API_CheckMemberRegistSuccess()) {
                        mAuthTask = new UserLoginTask(globals.API_GetApplicationID());
                        mAuthTask.execute((Void) null);

                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(mCurrentView.getWindowToken(), 0);
                    } else {
                        // 登録失敗
                        new AlertDialog.Builder(StartupActivity.this)
                                .setTitle(getString(R.string.regist_err_title))
                                .setMessage(getString(R.string.startup_reg_err))
                                .setPositiveButton("OK", null)
                                .show();
                    }
                    break;

                case 8:
                    globals.API_GetApplicationStatus("", mPhoneNum);
                    if (checkTimeOut()) return false;

                    // The screen is drawn before mSMSret is cleared, in the same order as
                    // onCreate.
                    createScreenSMSConfirm();
                    globals.mSMSret = false;
                    break;

                default:
                    break;
            }
            return true;
        }
    }

    /**
     * Latest FuncTask started by ExecFuncTask; each call replaces the reference.
     */
    private FuncTask fTask;

    /**
     * executeOnExecutor with THREAD_POOL_EXECUTOR runs the flow alongside other AsyncTasks instead
     * of queueing it on the serial executor that execute() uses. A UserLoginTask it starts
     * therefore does not wait behind it.
     */
    private void ExecFuncTask(int funcno){
        fTask = new FuncTask(funcno);
        fTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }


    /**
     * Draws the screen for a detected number: the formatted number and the Regist, Another and
     * Login buttons. Every createScreen method sets the visibility of the same full set of views,
     * so a screen looks the same whichever screen came before it.
     */
    public void createScreenNormal(){
        mInfoMesView.setVisibility(View.VISIBLE); // "対象のお電話番号"
        mInfoMes2View.setVisibility(View.GONE);
        mInfoMes3View.setVisibility(View.GONE); // ”以下の電話番号を登録します"
        mInfoMes4View.setVisibility(View.GONE);
        mInfoMes5View.setVisibility(View.GONE);
        mPhoneNumView.setVisibility(View.VISIBLE); // 対象のお電話番号
        mInputPhoneView.setVisibility(View.GONE);
        mInputPhoneView.clearFocus();
        mExplMesView.setVisibility(View.VISIBLE); // "上記の..."
        mExpl2MesView.setVisibility(View.GONE);
        mExpl3MesView.setVisibility(View.GONE);
        mExpl4MesView.setVisibility(View.GONE);
        mExpl5MesView.setVisibility(View.GONE);
        mExpl6MesView.setVisibility(View.GONE);
        mExpl7MesView.setVisibility(View.GONE);
        mHideIDMesView.setVisibility(View.GONE);

        mRegistButton.setVisibility(View.VISIBLE); // "はい" 「この電話番号を登録します」
        mAnotherButton.setVisibility(View.VISIBLE); // "いいえ" 「違う電話番号を登録する」
        mNextButton.setVisibility(View.GONE);
        mLoginButton.setVisibility(View.VISIBLE); // 「すでにIDをお持ちの方はこちら」
        mLoginaButton.setVisibility(View.GONE);
        mDecideButton.setVisibility(View.GONE);
        mRegist2Button.setVisibility(View.GONE); // 「この電話番号を登録します」
        mBackButton.setVisibility(View.GONE); // 「戻る」
        mBack2Button.setVisibility(View.GONE);
        mShopButton.setVisibility(View.GONE); // "取扱い店舗こちらから"
        mStartButton.setVisibility(View.GONE);
        mMailButton.setVisibility(View.GONE);
        mForceButton.setVisibility(View.GONE);
        mExistButton.setVisibility(View.GONE);
        mUseButton.setVisibility(View.GONE);

        // Lets Back2 on number entry return to this screen.
        mBack = 0;

        // Formats mPhoneNumAuto rather than mPhoneNum, so a number typed later does not change
        // what this screen shows; the detected number is again the one that Regist uses.
        mPhoneNum = mPhoneNumAuto;
        mPhoneNumView.setText(mPhoneNumAuto.substring(0,3) + "-" + mPhoneNumAuto.substring(3,7) + "-" + mPhoneNumAuto.substring(7,11));
    }

    /**
     * Shows a number the service rejected, taken from mPhoneNumChg, with explanation 4 and the
     * Another, Login and Shop buttons.
     */
    public void createScreenNonUsable(){
        mInfoMesView.setVisibility(View.VISIBLE); // "対象のお電話番号"
        mInfoMes2View.setVisibility(View.GONE);
        mInfoMes3View.setVisibility(View.GONE); // ”以下の電話番号を登録します"
        mInfoMes4View.setVisibility(View.GONE);
        mInfoMes5View.setVisibility(View.GONE);
        mPhoneNumView.setVisibility(View.VISIBLE); // 対象のお電話番号
        mInputPhoneView.setVisibility(View.GONE);
        mInputPhoneView.clearFocus();
        mExplMesView.setVisibility(View.GONE); // "上記の..."
        mExpl2MesView.setVisibility(View.GONE);
        mExpl3MesView.setVisibility(View.GONE);
        mExpl4MesView.setVisibility(View.VISIBLE);
        mExpl5MesView.setVisibility(View.GONE);
        mExpl6MesView.setVisibility(View.GONE);
        mExpl7MesView.setVisibility(View.GONE);
        mHideIDMesView.setVisibility(View.GONE);


        mRegistButton.setVisibility(View.GONE); // "はい" 「この電話番号を登録します」
        mAnotherButton.setVisibility(View.VISIBLE); // "いいえ" 「違う電話番号を登録する」
        mNextButton.setVisibility(View.GONE);
        mLoginButton.setVisibility(View.VISIBLE); // 「すでにIDをお持ちの方はこちら」
        mLoginaButton.setVisibility(View.GONE);
        mDecideButton.setVisibility(View.GONE);
        mRegist2Button.setVisibility(View.GONE); // 「この電話番号を登録します」
        mBackButton.setVisibility(View.GONE); // 「戻る」
        mBack2Button.setVisibility(View.GONE);
        mShopButton.setVisibility(View.VISIBLE); // "取扱い店舗こちらから"
        mStartButton.setVisibility(View.GONE);
        mMailButton.setVisibility(View.GONE);
        mForceButton.setVisibility(View.GONE);
        mExistButton.setVisibility(View.GONE);
        mUseButton.setVisibility(View.GONE);

        // Lets Back2 on number entry return here, after the user chose Another.
        mBack = 1;

        // substring throws unless mPhoneNumChg holds at least 11 characters. Each caller sets it
        // from a number that passed the pattern before drawing this screen.
        mPhoneNumView.setText(mPhoneNumChg.substring(0,3) + "-" + mPhoneNumChg.substring(3,7) + "-" + mPhoneNumChg.substring(7,11));
    }

    /**
     * Screen chosen when the assign check matched during Regist. It shows the number, the ID from
     * globals and the Mail button, which adds the number to this application.
     */
    public void createScreenMailmgAssign(){
        mInfoMesView.setVisibility(View.VISIBLE); // "対象のお電話番号"
        mInfoMes2View.setVisibility(View.GONE);
        mInfoMes3View.setVisibility(View.GONE); // ”以下の電話番号を登録します"
        mInfoMes4View.setVisibility(View.GONE);
        mInfoMes5View.setVisibility(View.GONE);
        mPhoneNumView.setVisibility(View.VISIBLE); // 対象のお電話番号
        mInputPhoneView.setVisibility(View.GONE);
        mInputPhoneView.clearFocus();
        mExplMesView.setVisibility(View.GONE); // "上記の..."
        mExpl2MesView.setVisibility(View.GONE);
        mExpl3MesView.setVisibility(View.GONE);
        mExpl4MesView.setVisibility(View.GONE);
        mExpl5MesView.setVisibility(View.VISIBLE);
        mExpl6MesView.setVisibility(View.GONE);
        mExpl7MesView.setVisibility(View.GONE);
        mHideIDMesView.setVisibility(View.VISIBLE);

        mRegistButton.setVisibility(View.GONE); // "はい" 「この電話番号を登録します」
        mAnotherButton.setVisibility(View.GONE); // "いいえ" 「違う電話番号を登録する」
        mNextButton.setVisibility(View.GONE);
        mLoginButton.setVisibility(View.VISIBLE); // 「すでにIDをお持ちの方はこちら」
        mLoginaButton.setVisibility(View.GONE);
        mDecideButton.setVisibility(View.GONE);
        mRegist2Button.setVisibility(View.GONE); // 「この電話番号を登録します」
        mBackButton.setVisibility(View.GONE); // 「戻る」
        mBack2Button.setVisibility(View.GONE);
        mShopButton.setVisibility(View.VISIBLE); // "取扱い店舗こちらから"
        mStartButton.setVisibility(View.GONE);
        mMailButton.setVisibility(View.VISIBLE);
        mForceButton.setVisibility(View.GONE);
        mExistButton.setVisibility(View.GONE);
        mUseButton.setVisibility(View.GONE);

        // Lets Back2 return here, although no button on this screen opens number entry.
        mBack = 3;

        mPhoneNumView.setText(mPhoneNumChg.substring(0,3) + "-" + mPhoneNumChg.substring(3,7) + "-" + mPhoneNumChg.substring(7,11));

        // Reads globals.mUserHideID as it stands when the screen is drawn, after the status
        // lookups that chose this screen.
        mHideIDMesView.setText("ID : " + globals.mUserHideID);
    }

    /**
     * Like MailmgAssign, but it also shows explanation 6 and offers the Force button in place of
     * Mail. It is chosen when the reset check matches instead of the assign check.
     */
    public void createScreenForceRegist(){
        mInfoMesView.setVisibility(View.VISIBLE); // "対象のお電話番号"
        mInfoMes2View.setVisibility(View.GONE);
        mInfoMes3View.setVisibility(View.GONE); // ”以下の電話番号を登録します"
        mInfoMes4View.setVisibility(View.GONE);
        mInfoMes5View.setVisibility(View.GONE);
        mPhoneNumView.setVisibility(View.VISIBLE); // 対象のお電話番号
        mInputPhoneView.setVisibility(View.GONE);
        mInputPhoneView.clearFocus();
        mExplMesView.setVisibility(View.GONE); // "上記の..."
        mExpl2MesView.setVisibility(View.GONE);
        mExpl3MesView.setVisibility(View.GONE);
        mExpl4MesView.setVisibility(View.GONE);
        mExpl5MesView.setVisibility(View.VISIBLE);
        mExpl6MesView.setVisibility(View.VISIBLE);
        mExpl7MesView.setVisibility(View.GONE);
        mHideIDMesView.setVisibility(View.VISIBLE);

        mRegistButton.setVisibility(View.GONE); // "はい" 「この電話番号を登録します」
        mAnotherButton.setVisibility(View.GONE); // "いいえ" 「違う電話番号を登録する」
        mNextButton.setVisibility(View.GONE);
        mLoginButton.setVisibility(View.VISIBLE); // 「すでにIDをお持ちの方はこちら」
        mLoginaButton.setVisibility(View.GONE);
        mDecideButton.setVisibility(View.GONE);
        mRegist2Button.setVisibility(View.GONE); // 「この電話番号を登録します」
        mBackButton.setVisibility(View.GONE); // 「戻る」
        mBack2Button.setVisibility(View.GONE);
        mShopButton.setVisibility(View.VISIBLE); // "取扱い店舗こちらから"
        mStartButton.setVisibility(View.GONE);
        mMailButton.setVisibility(View.GONE);
        mForceButton.setVisibility(View.VISIBLE);
        mExistButton.setVisibility(View.GONE);
        mUseButton.setVisibility(View.GONE);

        // Lets Back2 return to this screen from number entry.
        mBack = 4;

        mPhoneNumView.setText(mPhoneNumChg.substring(0,3) + "-" + mPhoneNumChg.substring(3,7) + "-" + mPhoneNumChg.substring(7,11));

        mHideIDMesView.setText("ID : " + globals.mUserHideID);
    }

    /**
     * Screen for when no number was detected: it shows no number, only info text 4, the Next
     * button to number entry, and Login.
     */
    public void createScreenAnother(){
        mInfoMesView.setVisibility(View.GONE); // "対象のお電話番号"
        mInfoMes2View.setVisibility(View.GONE);
        mInfoMes3View.setVisibility(View.GONE); // ”以下の電話番号を登録します"
        mInfoMes4View.setVisibility(View.VISIBLE);
        mInfoMes5View.setVisibility(View.GONE);
        mPhoneNumView.setVisibility(View.GONE); // 対象のお電話番号
        mInputPhoneView.setVisibility(View.GONE);
        mInputPhoneView.clearFocus();
        mExplMesView.setVisibility(View.GONE); // "上記の..."
        mExpl2MesView.setVisibility(View.GONE);
        mExpl3MesView.setVisibility(View.GONE);
        mExpl4MesView.setVisibility(View.GONE);
        mExpl5MesView.setVisibility(View.GONE);
        mExpl6MesView.setVisibility(View.GONE);
        mExpl7MesView.setVisibility(View.GONE);
        mHideIDMesView.setVisibility(View.GONE);

        mRegistButton.setVisibility(View.GONE); // "はい" 「この電話番号を登録します」
        mAnotherButton.setVisibility(View.GONE); // "いいえ" 「違う電話番号を登録する」
        mNextButton.setVisibility(View.VISIBLE);
        mLoginButton.setVisibility(View.VISIBLE); // 「すでにIDをお持ちの方はこちら」
        mLoginaButton.setVisibility(View.GONE);
        mDecideButton.setVisibility(View.GONE);
        mRegist2Button.setVisibility(View.GONE); // 「この電話番号を登録します」
        mBackButton.setVisibility(View.GONE); // 「戻る」
        mBack2Button.setVisibility(View.GONE);
        mShopButton.setVisibility(View.GONE); // "取扱い店舗こちらから"
        mStartButton.setVisibility(View.GONE);
        mMailButton.setVisibility(View.GONE);
        mForceButton.setVisibility(View.GONE);
        mExistButton.setVisibility(View.GONE);
        mUseButton.setVisibility(View.GONE);

        // Back2 on number entry returns here when no number was detected.
        mBack = 2;
    }

    /**
     * Number entry. It shows the input field and requests focus, which the focus listener answers
     * by opening the keyboard. Decide checks the input and Back2 returns to the screen that mBack
     * names, which this method leaves unchanged.
     */
    public void createScreenEditNumber(){
        mInfoMesView.setVisibility(View.GONE); // "対象のお電話番号"
        mInfoMes2View.setVisibility(View.VISIBLE);
        mInfoMes3View.setVisibility(View.GONE); // ”以下の電話番号を登録します"
        mInfoMes4View.setVisibility(View.GONE);
        mInfoMes5View.setVisibility(View.GONE);
        mPhoneNumView.setVisibility(View.GONE); // 対象のお電話番号
        mInputPhoneView.setVisibility(View.VISIBLE);
        mInputPhoneView.requestFocus();
        mExplMesView.setVisibility(View.GONE); // "上記の..."
        mExpl2MesView.setVisibility(View.GONE);
        mExpl3MesView.setVisibility(View.GONE);
        mExpl4MesView.setVisibility(View.GONE);
        mExpl5MesView.setVisibility(View.GONE);
        mExpl6MesView.setVisibility(View.GONE);
        mExpl7MesView.setVisibility(View.GONE);
        mHideIDMesView.setVisibility(View.GONE);

        mRegistButton.setVisibility(View.GONE); // "はい" 「この電話番号を登録します」
        mAnotherButton.setVisibility(View.GONE); // "いいえ" 「違う電話番号を登録する」
        mNextButton.setVisibility(View.GONE);
        mLoginButton.setVisibility(View.GONE); // 「すでにIDをお持ちの方はこちら」
        mLoginaButton.setVisibility(View.GONE);
        mDecideButton.setVisibility(View.VISIBLE);
        mRegist2Button.setVisibility(View.GONE); // 「この電話番号を登録します」
        mBackButton.setVisibility(View.GONE); // 「戻る」
        mBack2Button.setVisibility(View.VISIBLE);
        mShopButton.setVisibility(View.GONE); // "取扱い店舗こちらから"
        mStartButton.setVisibility(View.GONE);
        mMailButton.setVisibility(View.GONE);
        mForceButton.setVisibility(View.GONE);
        mExistButton.setVisibility(View.GONE);
        mUseButton.setVisibility(View.GONE);
    }

    /**
     * Confirms a typed number that the service accepts: Regist2 goes on to SMS, and Back returns
     * to entry. mBack is not set here, so a later Back2 still returns to the screen shown before
     * entry.
     */
    public void createScreenConfirm(){
        mInfoMesView.setVisibility(View.GONE); // "対象のお電話番号"
        mInfoMes2View.setVisibility(View.GONE);
        mInfoMes3View.setVisibility(View.VISIBLE); // ”以下の電話番号を登録します"
        mInfoMes4View.setVisibility(View.GONE);
        mInfoMes5View.setVisibility(View.GONE);
        mPhoneNumView.setVisibility(View.VISIBLE); // 対象のお電話番号
        mInputPhoneView.setVisibility(View.GONE);
        mInputPhoneView.clearFocus();
        mExplMesView.setVisibility(View.GONE); // "上記の..."
        mExpl2MesView.setVisibility(View.GONE);
        mExpl3MesView.setVisibility(View.GONE);
        mExpl4MesView.setVisibility(View.GONE);
        mExpl5MesView.setVisibility(View.GONE);
        mExpl6MesView.setVisibility(View.GONE);
        mExpl7MesView.setVisibility(View.GONE);
        mHideIDMesView.setVisibility(View.GONE);

        mRegistButton.setVisibility(View.GONE); // "はい" 「この電話番号を登録します」
        mAnotherButton.setVisibility(View.GONE); // "いいえ"
        mNextButton.setVisibility(View.GONE);
        mLoginButton.setVisibility(View.GONE); // 「すでにIDをお持ちの方はこちら」
        mLoginaButton.setVisibility(View.GONE);
        mDecideButton.setVisibility(View.GONE);
        mRegist2Button.setVisibility(View.VISIBLE); // 「この電話番号を登録します」
        mBackButton.setVisibility(View.VISIBLE); // 「戻る」 「違う電話番号を登録する」
        mBack2Button.setVisibility(View.GONE);
        mShopButton.setVisibility(View.GONE); // "取扱い店舗こちらから"
        mStartButton.setVisibility(View.GONE);
        mMailButton.setVisibility(View.GONE);
        mForceButton.setVisibility(View.GONE);
        mExistButton.setVisibility(View.GONE);
        mUseButton.setVisibility(View.GONE);

        mPhoneNumView.setText(mPhoneNumChg.substring(0,3) + "-" + mPhoneNumChg.substring(3,7) + "-" + mPhoneNumChg.substring(7,11));
    }

    /**
     * Shown for a typed number that the assign check matched. Exist goes to SMS with mSMSexist
     * true, Another returns to number entry, and Login opens LoginActivity.
     */
    public void createScreenExistConfirm(){
        mInfoMesView.setVisibility(View.GONE); // "対象のお電話番号"
        mInfoMes2View.setVisibility(View.GONE);
        mInfoMes3View.setVisibility(View.GONE); // ”以下の電話番号を登録します"
        mInfoMes4View.setVisibility(View.GONE);
        mInfoMes5View.setVisibility(View.GONE);
        mPhoneNumView.setVisibility(View.VISIBLE); // 対象のお電話番号
        mInputPhoneView.setVisibility(View.GONE);
        mInputPhoneView.clearFocus();
        mExplMesView.setVisibility(View.GONE); // "上記の..."
        mExpl2MesView.setVisibility(View.GONE);
        mExpl3MesView.setVisibility(View.GONE);
        mExpl4MesView.setVisibility(View.GONE);
        mExpl5MesView.setVisibility(View.GONE);
        mExpl6MesView.setVisibility(View.GONE);
        mExpl7MesView.setVisibility(View.VISIBLE);
        mHideIDMesView.setVisibility(View.GONE);

        mRegistButton.setVisibility(View.GONE); // "はい" 「この電話番号を登録します」
        mAnotherButton.setVisibility(View.VISIBLE);
        mNextButton.setVisibility(View.GONE);
        mLoginButton.setVisibility(View.VISIBLE); // 「すでにIDをお持ちの方はこちら」
        mLoginaButton.setVisibility(View.GONE);
        mDecideButton.setVisibility(View.GONE);
        mRegist2Button.setVisibility(View.GONE); // 「この電話番号を登録します」
        mBackButton.setVisibility(View.GONE); // 「戻る」
        mBack2Button.setVisibility(View.GONE);
        mShopButton.setVisibility(View.GONE); // "取扱い店舗こちらから"
        mStartButton.setVisibility(View.GONE);
        mMailButton.setVisibility(View.GONE);
        mForceButton.setVisibility(View.GONE);
        mExistButton.setVisibility(View.VISIBLE);
        mUseButton.setVisibility(View.GONE);


        mPhoneNumView.setText(mPhoneNumChg.substring(0,3) + "-" + mPhoneNumChg.substring(3,7) + "-" + mPhoneNumChg.substring(7,11));
    }

    /**
     * Drawn on the SMS return. It formats mPhoneNum, which onCreate or FuncTask flow 8 took from
     * globals, not mPhoneNumChg, and offers the Use button as its only action.
     */
    public void createScreenSMSConfirm(){
        mInfoMesView.setVisibility(View.GONE); // "対象のお電話番号"
        mInfoMes2View.setVisibility(View.GONE);
        mInfoMes3View.setVisibility(View.GONE); // ”以下の電話番号を登録します"
        mInfoMes4View.setVisibility(View.GONE);
        mInfoMes5View.setVisibility(View.VISIBLE);
        mPhoneNumView.setVisibility(View.VISIBLE); // 対象のお電話番号
        mInputPhoneView.setVisibility(View.GONE);
        mInputPhoneView.clearFocus();
        mExplMesView.setVisibility(View.GONE); // "上記の..."
        mExpl2MesView.setVisibility(View.GONE);
        mExpl3MesView.setVisibility(View.GONE);
        mExpl4MesView.setVisibility(View.GONE);
        mExpl5MesView.setVisibility(View.VISIBLE);
        mExpl6MesView.setVisibility(View.GONE);
        mExpl7MesView.setVisibility(View.GONE);
        mHideIDMesView.setVisibility(View.VISIBLE);

        mRegistButton.setVisibility(View.GONE); // "はい" 「この電話番号を登録します」
        mAnotherButton.setVisibility(View.GONE);
        mNextButton.setVisibility(View.GONE);
        mLoginButton.setVisibility(View.GONE); // 「すでにIDをお持ちの方はこちら」
        mLoginaButton.setVisibility(View.GONE);
        mDecideButton.setVisibility(View.GONE);
        mRegist2Button.setVisibility(View.GONE); // 「この電話番号を登録します」
        mBackButton.setVisibility(View.GONE); // 「戻る」
        mBack2Button.setVisibility(View.GONE);
        mShopButton.setVisibility(View.GONE); // "取扱い店舗こちらから"
        mStartButton.setVisibility(View.GONE);
        mMailButton.setVisibility(View.GONE);
        mForceButton.setVisibility(View.GONE);
        mExistButton.setVisibility(View.GONE);
        mUseButton.setVisibility(View.VISIBLE);

        // Needs an 11-character mPhoneNum, such as 09012345678, which shows as 090-1234-5678.
        mPhoneNumView.setText(mPhoneNum.substring(0,3) + "-" + mPhoneNum.substring(3,7) + "-" + mPhoneNum.substring(7,11));

        mHideIDMesView.setText("ID : " + globals.mUserHideID);
    }
}
