/*
 * Hosts the member portal in a WebView behind a navigation drawer. onCreate uses
 * globals.mNaviLogin to choose between loading the start page at once through initNavi and running
 * FuncTask first. FuncTask runs on a pool thread: it checks for updates, prepares the profile,
 * optionally logs in through UserLoginTask and polls for each step to finish, then onPostExecute
 * either calls initNavi or shows an error dialog. LocalViewClient routes special links and keeps a
 * stack of visited URLs with scroll offsets, which it trims and restores on back navigation. Badge
 * counts are kept in shared preferences under "badge" and "badgea" and shown both in the drawer
 * and through launcher broadcasts.
 */
package net.fentetec.memberapp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Implements the drawer listener for menu picks and AutoUpdateEventListener so Updater can report
 * update availability and APK download results back to this screen.
 */
public class NaviActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, AutoUpdateEventListener {

    private Globals globals;
    private View mProgressView;
    /**
     * Container that showProgress hides while mProgressView is shown, and shows again when loading
     * ends.
     */
    private View mNaviView;
    public WebView myWebView;
    private UserLoginTask mAuthTask = null;

    private String updateXmlUrl;
    private Updater updater;

    /**
     * Makes a back press with no WebView history and a closed drawer reload the member top page
     * instead of finishing; nothing shown here sets it to true.
     */
    private boolean mPushBack = false;
    private boolean mErrored = false;
    private boolean mPushAll = false;
    private int wt = 0;
    /**
     * Countdown of page finishes after a back press: onBackPressed sets it to 2, and only the
     * finish that brings it to 0 trims the URL stack; a new navigation in shouldOverrideUrlLoading
     * resets it to 0.
     */
    private int mBack = 0;
    /**
     * Countdown of page finishes after picking the push settings item; when it reaches 0, the push
     * receive time and shop list are re-read.
     */
    private int mSelect = 0;
    private int mSNS = 0;

    /**
     * mScrX, mScrY and mUrls are parallel lists, so entry i of each describes the same visited
     * page, and mArrayIndex always equals their common size.
     */
    private ArrayList<Integer> mScrX = new ArrayList<Integer>();
    private ArrayList<Integer> mScrY = new ArrayList<Integer>();
    private ArrayList<String> mUrls = new ArrayList<String>();
    private int mArrayIndex = 0;

    private int testLoop;
    private WebView mWebView;
    /**
     * Scroll target handed to the delayed Runnable in onPageFinished, together with mWebView,
     * because the Runnable runs after the method has returned.
     */
    private int mPostX;
    private int mPostY;

     private FuncTask fTask;

    private NavigationView navigationView;
    DrawerLayout drawer;
    android.support.v7.app.ActionBarDrawerToggle toggle;
    private ActionBarDrawerToggle mDrawerToggle;
    private boolean prof = false;
    private Handler handler;
    public AlertDialog mDialog;
    private SharedPreferences mPrefs;
    private SharedPreferences.Editor mEditor;
    private Button mButton;
    public static ProgressDialog loadingDialog = null;
    public static ProgressDialogFragment progressDialog = null;
    private InstallReceiver installReceiver;
    private View mPushView;

    /**
     * While true, showProgress ignores every call, so the overlay stays up for the whole APK
     * download.
     */
    public boolean loadingFlag = false;
    /**
     * Written by UserLoginTask on its own worker thread and polled by FuncTask.checkLoginFail on
     * another thread; volatile makes the write visible to the polling loop.
     */
    public volatile boolean mLoginSuccess = false;
    public boolean mLoginFail = false;

    android.support.v7.widget.Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navi);

        mPushView = findViewById(R.id.pushc);
        mPushView.setVisibility(View.GONE);

        mButton = findViewById(R.id.push_button);
        mButton.setVisibility(View.GONE);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawer = findViewById(R.id.drawer_layout);

        // The toggle shows the drawer icon on the toolbar; syncState aligns that icon with the
        // drawer's current open or closed state.
        toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        drawer.setDrawerListener(toggle);
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the drawer also refreshes the notification count: the loop checks the
                // busy flag at most 10000 times and then reads the stored "badge" value whether or
                // not the check finished.
                drawer.openDrawer(Gravity.LEFT);
                globals.API_GetNotificationNumber();
                for(int j=0; j<10000; j++) if(globals.API_CheckNotificationNumber_Busy() == false) break;
                int cnt = mPrefs.getInt("badge", 0);
                setMenuBadge(cnt);
            }
        });

        mProgressView = findViewById(R.id.web_progress);
        mNaviView = findViewById(R.id.webViewAll);

        // Application-wide state object, shared with the other activities; noFinish is cleared so
        // that leaving the app from this screen finishes it unless a menu action says otherwise.
        globals = (Globals) getApplication();
        globals.noFinish = false;

        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        mEditor = mPrefs.edit();

        mDialog = null;

        globals.API_GetNotificationNumber();

        //********自動UPDATE ***********************************
        updateXmlUrl = "https://site10.service.example/download/update.xml";

        //アプリのインストール完了通知を受け取るフィルターを作成＆スキーマを設定
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        // ACTION_PACKAGE_ADDED broadcasts carry a "package:" data URI, so the filter only matches
        // them once this scheme is added.
        intentFilter.addDataScheme("package");

        handler = new Handler();
        // The Handler is created here, on the main thread, so the Updater callbacks below can post
        // UI work back to this thread.
        updater = new Updater(this, globals, updateXmlUrl,getApplicationContext());
        installReceiver = new InstallReceiver(updater);
        // Registered for the life of the activity and unregistered in onDestroy.
        registerReceiver(installReceiver, intentFilter);

        myWebView = findViewById(R.id.webView1);
        myWebView.setWebViewClient(new LocalViewClient());

        //　画面を blind にする
        showProgress(true);

        //　キャッシュを使うように設定
        myWebView.getSettings().setAppCacheEnabled(true);
        // App cache limit of 32 MiB: 1024 * 1024 * 32 = 33554432 bytes.
        myWebView.getSettings().setAppCacheMaxSize(1024 * 1024 * 32);
        myWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        myWebView.getSettings().setJavaScriptEnabled(true);

        // Login mode chosen by the launching screen: 0 loads the portal now, 2 runs FuncTask
        // without the login call, and 1 runs it with the login call unless a saved password code
        // exists and checkLastLoginDay is false, in which case the login is skipped.
        switch (globals.mNaviLogin) {
            case 0:
                initNavi();
                break;
            case 1:
                if( (!"".equals(globals.cpw)) && (globals.checkLastLoginDay() == false) ) ExecFuncTask(2);
                else ExecFuncTask(1);
                int cnt = mPrefs.getInt("badge", 0);
                setMenuBadge(cnt);
                break;
            case 2:
                ExecFuncTask(2);
                cnt = mPrefs.getInt("badge", 0);
                setMenuBadge(cnt);
                break;
            default:
                break;
        }
    }

    /**
     * Chooses the first page to load: the signup page when the profile check fails, otherwise the
     * member top page, or a push page when a push is pending. It then refreshes the profile and
     * the badge display.
     */
    public void initNavi() {
        globals.login = true;
        int cnt = mPrefs.getInt("badge", 0);
        int cnta = mPrefs.getInt("badgea", 0);
        mPushAll = false;

        globals.cpw = mPrefs.getString("CPW", "");

        // Without a profile only the signup page is loaded; the return skips SetProfile and the
        // badge refresh below.
        if (!globals.API_CheckProfile()) {
            showProgress(true);
            myWebView.loadUrl("https://portal.example/member2/?DOC=account_signup_app&APP=1&GROUP=" + globals.mApiGroup
                    + "&CPW=" + globals.cpw);
            return;
        } else {
            if (!globals.mPush && !mPushAll) {
                showProgress(true);
                myWebView.loadUrl("https://portal.example/member/?APP=1&CPW=" + globals.cpw);
            } else {
                // The pending push is consumed here and every notification of this app is
                // cancelled before its target page is opened.
                globals.mPush = false;
                NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.cancelAll();

                showProgress(true);
                // With no enquete ID the push list opens and all badges are cleared; with one,
                // only the "badgea" counter is reset to 0 and the launcher badge is set to "badge"
                // + 0.
                if (globals.mEnquete == null) {
                    myWebView.loadUrl("https://portal.example/member2/?DOC=push&APP=2&CPW=" + globals.cpw + "&APPID="
                            + globals.API_GetApplicationID());
                    clearBadge();
                } else {
                    cnta = 0;
                    mEditor.putInt("badgea", cnta);
                    mEditor.apply();
                    updateBadge(cnt + cnta);
                    myWebView.loadUrl("http://answer.service.example/?SHOP=" + globals.mShop + "&ID=" + globals.mEnquete);
                }
            }
        }
        if (globals.firstLogin == false) globals.API_SetProfile();

        //  ログイン時の時刻設定
        String p = mPrefs.getString("pretime", "");
        if (p == "") {
            clearBadge();
        } else {
            setMenuBadge(cnt);
        }
    }



    /**
     * Switches between the progress view and the content with a short fade. On API 13 and later
     * both views are faded, and their final visibility is set again in onAnimationEnd; older
     * versions just swap visibility.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // Locked while an APK downloads; showLoadingDialog and cancelLoadingDialog set and clear
        // the lock around their own calls.
        if (true == loadingFlag) return;
            int shortAnimTime;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

                mNaviView.setVisibility(show ? View.GONE : View.VISIBLE);
                mNaviView.animate().setDuration(shortAnimTime).alpha(
                        show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mNaviView.setVisibility(show ? View.GONE : View.VISIBLE);
                    }
                });

                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                mProgressView.animate().setDuration(shortAnimTime).alpha(
                        show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                });
            } else {
                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                mNaviView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate; the temporary APK is then deleted.
        unregisterReceiver(installReceiver);
        updater.deleteTempApkFile();
    }

    @Override
    public void onUpdateAvailable() {
        // Posted so that the dialog is built on the main thread, whatever thread raises this
        // callback.
        handler.post(new Runnable() {
            public void run() {
                showUpdateDialog();
            }
        });
    }

    @Override
    public void onUpdateApkDownloadComplete() {
        handler.post(new Runnable() {
            public void run() {
                cancelLoadingDialog();
                // The loading lock is released first; installApk runs after the overlay is hidden.
                updater.installApk();
            }
        });
    }

    @Override
    public void onUpdateApkDownloadError() {
        handler.post(new Runnable() {
            public void run() {
                cancelLoadingDialog();
            }
        });
    }

    /**
     * Re-inflates the badge layout as the push item's action view on each call, shows digit in its
     * label, or hides the label and the push indicator when digit is 0. It then broadcasts digit
     * plus the stored "badgea" count, e.g. 3 + 2 sends 5.
     */
    private void setMenuBadge(int digit) {
        MenuItem item = navigationView.getMenu().findItem(R.id.nav_push);

        MenuItemCompat.setActionView(item, R.layout.nav_badge_icon);

        TextView badgeCountLabel
                = MenuItemCompat.getActionView(item)
                .findViewById(R.id.hoge_count);
        if (digit == 0) {
            badgeCountLabel.setVisibility(View.INVISIBLE);
            mPushView.setVisibility(View.INVISIBLE);
        } else {
            badgeCountLabel.setText(String.valueOf(digit));
            mPushView.setVisibility(View.VISIBLE);
        }
        int cnt = mPrefs.getInt("badgea", 0);
        updateBadge(digit+cnt);
    }

    /**
     * Both stored counters are zeroed before setMenuBadge runs, so its "badgea" read returns 0 and
     * its broadcast matches the updateBadge(0) below.
     */
    private void clearBadge() {
        mEditor.putInt("badge", 0);
        mEditor.putInt("badgea", 0);
        mEditor.apply();
        mPushView.setVisibility(View.GONE);

        // Records the time the badges were cleared through Globals.
        globals.SetPreTime();

        setMenuBadge(0);
        updateBadge(0);
    }

    /**
     * 強制アップデートダイアログを表示する
     */
    private void showUpdateDialog() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.update_diag_title))
                .setCancelable(false)
                .setIcon(globals.icon)
                .setMessage(getString(R.string.update_diag_message))
                .setPositiveButton(getString(R.string.update_diag_update), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The overlay is shown and locked before the download starts, so page
                        // loads can't hide it until onUpdateApkDownloadComplete or
                        // onUpdateApkDownloadError.
                        showLoadingDialog();
                        updater.downloadApk();
                    }
                })
                .setNegativeButton(getString(R.string.update_diag_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining the update closes this screen.
                        finish();
                    }
                })
                .show();
    }

    /**
     * The order matters: showProgress must run before loadingFlag is set, because once the flag is
     * true showProgress returns at once.
     */
    private void showLoadingDialog() {
        showProgress(true);
        loadingFlag = true;
    }

    /**
     * Clears the lock first so that the following showProgress(false) is not ignored.
     */
    private void cancelLoadingDialog() {
        loadingFlag = false;
        showProgress(false);
    }

    @Override
    public void onStop(){
        super.onStop();
        // When Globals reports a logout, this screen is closed as soon as it stops being visible.
        if (true == globals.logout){
            if (mDialog != null) {
                mDialog.dismiss();
            }
            showProgress(false);
            this.finish();
        }
    }

    @Override
    public void onRestart(){
        super.onRestart();
    }

    @Override
    public void onBackPressed() {
        // Back goes through the WebView history first, then closes an open drawer, then uses the
        // mPushBack reload, and only then finishes the activity.
        if (myWebView.canGoBack()) {
            myWebView.goBack();
            // Starts the two-step countdown that onPageFinished uses to trim the URL stack after
            // the back page loads.
            mBack = 2;
        } else if(drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (mPushBack == true) {
            myWebView.loadUrl("https://portal.example/member/?APP=1&CPW=" + globals.cpw);
        } else {
            super.onBackPressed();
            if (mDialog != null) {
                mDialog.dismiss();
            }
            showProgress(false);
            this.finish();
        }
    }

    @Override
    public void onUserLeaveHint(){
        // Leaving the app finishes this screen unless noFinish is set. The flag is consumed here,
        // so it spares only one departure, such as the one caused by opening settings from the
        // options menu.
        if (globals.noFinish == false) {
            if (mDialog != null) {
                mDialog.dismiss();
            }
            showProgress(false);
            this.finish();
        } else globals.noFinish = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.navi, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // Set before starting SettingsActivity so the onUserLeaveHint that follows does not finish
        // this screen.
        globals.noFinish = true;
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        mButton.setVisibility(View.GONE);

        globals = (Globals) getApplication();
        // A new client is installed on each pick, which also resets its errDisp flag.
        myWebView.setWebViewClient(new LocalViewClient());
        String url;

        if (id == R.id.nav_top) {
            showProgress(true);
            url = "https://portal.example/member2/?DOC=top&APP=1&CPW=" + globals.cpw;
            // Passing true always pushes a new stack entry, even when the same page is picked
            // again, so back can return to the page shown before.
            setUrlArray(myWebView, url, true);
            myWebView.loadUrl(url);
        } else if (id == R.id.nav_news) {
            showProgress(true);
            url = "https://portal.example/member2/?DOC=news&APP=1&CPW=" + globals.cpw;
            setUrlArray(myWebView, url, true);
            myWebView.loadUrl(url);
        } else if (id == R.id.nav_mag) {
            showProgress(true);
            url = "https://portal.example/member2/?DOC=mag&APP=1&CPW=" + globals.cpw;
            setUrlArray(myWebView, url, true);
            myWebView.loadUrl(url);
        } else if (id == R.id.nav_fav_week) {
            showProgress(true);
            url = "https://portal.example/member2/?DOC=fav_week&APP=1&CPW=" + globals.cpw;
            setUrlArray(myWebView, url, true);
            myWebView.loadUrl(url);
        } else if (id == R.id.nav_fav_list) {
            showProgress(true);
            url = "https://portal.example/member2/?DOC=fav_list&APP=1&CPW=" + globals.cpw;
            setUrlArray(myWebView, url, true);
            myWebView.loadUrl(url);
        } else if (id == R.id.nav_info) {
            showProgress(true);
            url = "https://portal.example/member2/?DOC=info&APP=1&CPW=" + globals.cpw;
            setUrlArray(myWebView, url, true);
            myWebView.loadUrl(url);
        } else if (id == R.id.nav_profile) {
            showProgress(true);
            url = "https://portal.example/member2/?DOC=acount_signup&APP=1&CPW=" + globals.cpw;
            setUrlArray(myWebView, url, true);
            myWebView.loadUrl(url);
        } else if (id == R.id.nav_acount) {
            showProgress(true);
            url = "https://portal.example/member2/?DOC=acount&APP=1&CPW=" + globals.cpw;
            setUrlArray(myWebView, url, true);
            myWebView.loadUrl(url);
        } else if (id == R.id.nav_push) {
            showProgress(true);
            url = "https://portal.example/member2/?DOC=push&CPW=" + globals.cpw + "&APP=2&APPID="
                    + globals.API_GetApplicationID();
            setUrlArray(myWebView, url, true);
            myWebView.loadUrl(url);
            // Opening the push list counts as reading it, so every badge counter is cleared.
            clearBadge();
        } else if (id == R.id.nav_faq) {
            showProgress(true);
            url = "https://portal.example/member2/?DOC=faq&APP=1&CPW=" + globals.cpw;
            setUrlArray(myWebView, url, true);
            myWebView.loadUrl(url);
        } else if (id == R.id.nav_passcode) {
            Intent intent = new Intent(this, PasscodeSetActivity.class);
            startActivity(intent);
            finish();
        } else if (id == R.id.nav_password) {
            Intent intent = new Intent(this, PasswordActivity.class);
            startActivity(intent);
            finish();
        } else if (id == R.id.nav_pushshop) {
            showProgress(true);
            url = "https://portal.example/member2/?DOC=push_setting&CPW=" + globals.cpw + "&APP=2&APPID="
                    + globals.API_GetApplicationID();
            setUrlArray(myWebView, url, true);
            myWebView.loadUrl(url);
            // Push receive settings are re-read after the third page finish that follows this
            // load.
            mSelect = 3;
        } else if (id == R.id.nav_logout) {
            finish();
            return true;
        }

        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Sends the same count in four broadcasts, one for each launcher protocol. Each names this
     * package and its MainActivity class, in the extras layout that protocol expects. Launchers
     * that don't handle an action ignore it.
     */
    public void updateBadge(int count) {
        Intent badgeIntent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        badgeIntent.putExtra("badge_count", count);
        badgeIntent.putExtra("badge_count_package_name", getPackageName());
        badgeIntent.putExtra("badge_count_class_name", getPackageName() + ".MainActivity");
        sendBroadcast(badgeIntent);

        Intent anddoesIntent = new Intent("com.anddoes.launcher.COUNTER_CHANGED");
        anddoesIntent.putExtra("count", count);
        anddoesIntent.putExtra("package", getPackageName());
        anddoesIntent.putExtra("class", getPackageName() + ".MainActivity");
        sendBroadcast(anddoesIntent);

        Intent sonyIntent = new Intent();
        sonyIntent.setAction("com.sonyericsson.home.action.UPDATE_BADGE");
        sonyIntent.putExtra("com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME", getPackageName() + ".MainActivity");

        // A count of 0 hides this launcher's badge instead of showing "0".
        if (count != 0) {
            sonyIntent.putExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE", true);
            sonyIntent.putExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE", String.valueOf(count));
        } else {
            sonyIntent.putExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE", false);
        }
        sonyIntent.putExtra("com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME", getPackageName());
        sendBroadcast(sonyIntent);

        Intent htcIntent = new Intent("com.htc.launcher.action.UPDATE_SHORTCUT");
        htcIntent.putExtra("packagename", getPackageName());
        htcIntent.putExtra("count", count);
        sendBroadcast(htcIntent);
    }

    /**
     * Records a navigation on the scroll stack. On an empty stack the first entry is added.
     * Otherwise the top entry takes the view's current scroll. A new entry is pushed when url
     * differs from the top URL or f is true; in any other case only the top entry's scroll is
     * updated. For example, with stack [A] showing A at y=400, visiting B gives [A@400, B@400],
     * and re-recording B with f false only updates B's offsets.
     */
    public void setUrlArray(WebView view, String url, Boolean f) {
        if(mArrayIndex == 0) {
            mUrls.add(url);
            mScrX.add(view.getScrollX());
            mScrY.add(view.getScrollY());
            mArrayIndex = mArrayIndex + 1;
        } else {
            if(!mUrls.get(mArrayIndex-1).equals(url) || f == true) {
                mScrX.set(mArrayIndex-1, view.getScrollX());
                mScrY.set(mArrayIndex-1, view.getScrollY());
                mUrls.add(url);
                mScrX.add(view.getScrollX());
                mScrY.add(view.getScrollY());
                mArrayIndex = mArrayIndex+1;
            } else {
                mScrX.set(mArrayIndex-1, view.getScrollX());
                mScrY.set(mArrayIndex-1, view.getScrollY());
            }
        }
    }

    /**
     * Reports earned app points; the "point" argument must be set in its Bundle, as dispAppliPoint
     * does.
     */
    public static class AppPointDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            Bundle bundle = getArguments();
            int p = bundle.getInt("point");


            builder.setMessage(String.valueOf(p)+" アプリポイントを獲得しました");

            builder.setPositiveButton("OK", null);

            return builder.create();
        }
    }

    /**
     * Shows the points dialog at most once for each award, because the counter is reset to 0 right
     * after the dialog is queued. It runs on every page finish.
     */
    public void dispAppliPoint() {
        if(globals.mAddPoint != 0) {
            AppPointDialogFragment pointDialog = new AppPointDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("point", globals.mAddPoint);
            pointDialog.setArguments(bundle);
            pointDialog.show(getFragmentManager(), "");
            globals.mAddPoint = 0;
        }
    }


    /**
     * The ProgressDialog is static, so every instance of this fragment returns the same dialog
     * until one instance's onDestroy releases it.
     */
    public static class ProgressDialogFragment extends DialogFragment {
        private static ProgressDialog dialogP = null;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if(dialogP != null) return dialogP;

            dialogP = new ProgressDialog(getActivity());
            dialogP.setMessage("ネットワーク接続中...");
            dialogP.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Cancelability is set on the fragment, because DialogFragment controls whether its
            // dialog can be dismissed.
            setCancelable(false);

            return dialogP;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            dialogP = null;
        }
    }

    /**
     * Non-cancelable network error dialog whose OK button opens ErrorActivity and finishes the
     * host activity.
     */
    public static class CommunicationErrorDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("通信エラーが発生しました");

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(getActivity(), ErrorActivity.class);
                    startActivity(intent);
                    getActivity().finish();
                }
            });

            setCancelable(false);
            return builder.create();
        }
    }

    /**
     * Same flow as the communication error dialog, but shown when checkLoginFail timed out without
     * a successful login.
     */
    public static class LoginFailedDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("ログインに失敗しました");

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(getActivity(), ErrorActivity.class);
                    startActivity(intent);
                    getActivity().finish();
                }
            });

            setCancelable(false);
            return builder.create();
        }
    }

    private void ExecFuncTask(int fNo) {

        fTask= new FuncTask(fNo);
        //並行実行API(HoneyComb以降)
        fTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null);
    }

    /**
     * Background setup run before the first page. Each step starts a Globals request and then
     * polls for its end. Returning false sends onPostExecute to an error dialog; returning true
     * lets it save the password code and continue.
     */
    public class FuncTask extends AsyncTask<Void, Void, Boolean> {

        private long startTime;
        private long endTime;
        private int mFuncNo;

        FuncTask(int funcNo){
            mFuncNo = funcNo;
        }

        @Override
        protected void onPreExecute() {
            showProgress(true);
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // mLoginFail tells the two failures apart: it is true only when checkLoginFail timed
            // out.
            if(!success) {
                showProgress(false);
                if(mLoginFail) {
                    LoginFailedDialogFragment loginFailedDialog = new LoginFailedDialogFragment();
                    loginFailedDialog.show(getFragmentManager(), "");
                } else {
                    CommunicationErrorDialogFragment errorDialog = new CommunicationErrorDialogFragment();
                    errorDialog.show(getFragmentManager(), "");
                }
            } else {

                // The saved "URL" is cleared and the password code from the login is persisted for
                // the next start.
                mEditor.putString("URL", "");
                mEditor.putString("CPW", globals.cpw);
                mEditor.apply();

                // The passcode screen is used only when the lock is on and this was a full login
                // (mode 1). Either way the mode is reset to 0 afterwards, so later recreations
                // call initNavi directly.
                if((mPrefs.getBoolean("passcode_lock", false) == true) && (globals.mNaviLogin == 1)) {
                    Intent intent = new Intent(NaviActivity.this, PasscodeInputActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    initNavi();
                }
                globals.mNaviLogin = 0;
            }
        }

        // 通信完了を最大15秒待つ(応答なし・エラーで終わった時もtrue)
        private boolean checkTimeOut(){
            startTime = endTime = System.currentTimeMillis();
            // Elapsed whole seconds modulo 60 are compared with globals.TIME_OUT_WAIT. With a
            // limit of 15, after 14999 ms the value is 14 and polling continues; at 15000 ms it is
            // 15 and the loop ends, returning true as a timeout.
            while ((endTime -startTime)/1000%60 < globals.TIME_OUT_WAIT) {
                if(globals.API_CheckBusy() == false){
                    // Once the request is no longer busy, the result is whatever API_CheckNoAnswer
                    // reports, so true means a failure even without a timeout.
                    return globals.API_CheckNoAnswer();
                }
                endTime = System.currentTimeMillis();
            }
            return true;
        }

        // ログイン成功を最大15秒待つ
        private boolean checkLoginFail(){
            startTime = endTime = System.currentTimeMillis();
            while ((endTime -startTime)/1000%60 < globals.TIME_OUT_WAIT) {
                // Returns false, meaning no failure, as soon as UserLoginTask sets mLoginSuccess;
                // otherwise the loop spins until the same time limit and marks the login as
                // failed.
                if(mLoginSuccess) {
                    mLoginFail = false;
                    return false;
                }
                endTime = System.currentTimeMillis();
            }
            mLoginFail = true;
            return true;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Case 1 is mode 1 with the login call; case 2 is the same sequence without it. Any
            // other number does nothing and returns true.
            switch(mFuncNo){
                case 1:
                	//****自動UPDATE****************
                    updater.updateCheck();
                    //アプリのバージョンを更新するかどうかをチェックする

                    prof = globals.API_CheckProfile();

                    // Without a profile, the application status request must finish in time; with
                    // one, SetProfile is started without waiting.
                    if (!prof) {
                        globals.API_GetApplicationStatus(globals.API_GetApplicationID(), "");
                        if (checkTimeOut()) return false;
                    } else {
                        globals.API_SetProfile();
                    }

                    mAuthTask = new UserLoginTask(globals.API_GetApplicationID());
                    // Started asynchronously; the next line blocks this worker until the login
                    // sets mLoginSuccess or the time limit passes.
                    mAuthTask.execute((Void)null);
                    if(checkLoginFail()) return false;

                    globals.API_AddLoginBonus();
                    if(checkTimeOut()) return false;

                    globals.SetPushRecieveTime();
                    globals.SetPushNotificationShopList();

                    // Member info is requested last and not waited for, so the task reports
                    // success before that request ends.
                    globals.API_GetMemberInfo();
                	break;
                case 2:
                    //****自動UPDATE****************
                    updater.updateCheck();
                    //アプリのバージョンを更新するかどうかをチェックする

                    prof = globals.API_CheckProfile();

                    if (!prof) {
                        globals.API_GetApplicationStatus(globals.API_GetApplicationID(), "");
                        if (checkTimeOut()) return false;
                    } else {
                        globals.API_SetProfile();
                    }

                    globals.API_AddLoginBonus();
                    if(checkTimeOut()) return false;

                    globals.SetPushRecieveTime();
                    globals.SetPushNotificationShopList();

                    globals.API_GetMemberInfo();
                    break;
                    default:
            }
            return true;
        }
    }

    /**
     * Posts a login for one app ID and, on an HTTP 200 reply, sets globals.cpw and mLoginSuccess
     * from the body. It always returns true; callers learn the result only through mLoginSuccess.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {
        private final String mAppid;

        UserLoginTask(String appid) {
            mAppid = appid;
        }

        @Override
        protected Boolean doInBackground(Void... sParam) {
            String urlSt = "https://service.example/api/appuser/index.cgi";
            HttpURLConnection con = null;

            URL url;
            try {
                // URLの作成
                url = new URL(urlSt);

                // 接続用HttpURLConnectionオブジェクト作成
                con = (HttpURLConnection) url.openConnection();

                // リクエストメソッドの設定
                con.setRequestMethod("POST");

                // リダイレクトを自動で許可しない設定
                con.setInstanceFollowRedirects(false);

                con.setDoInput(true);

                con.setDoOutput(true);

                // 接続
                con.connect();

                // The current Firebase registration token is sent, URI-encoded, so it can travel
                // safely as a form field.
                String refreshedToken = FirebaseInstanceId.getInstance().getToken();

                String tm = globals.getNowDate();
                // TIME and HT go together: HT is derived by Globals from the same timestamp string
                // sent as TIME.
                String ht = globals.getHT(tm);

                String postData = "CMD=login&APPID=" + mAppid + "&TOKEN=" + Uri.encode(refreshedToken) +"&TIME="+tm+"&HT="+ht+"&GROUP="+globals.mApiGroup;
                OutputStream out = null;
                try {
                    // POSTデータ送信処理
                    out = con.getOutputStream();

                    out.write(postData.getBytes("UTF-8"));
                    out.flush();

                } catch (IOException e) {
                    // POST送信エラー
                    e.printStackTrace();
                } finally {
                    if(out != null) {
                        out.close();
                    }
                }

                // Used to decode the body unless the Content-Type header names a charset, e.g.
                // "text/plain; charset=UTF-8" becomes "text/plain;charset=UTF-8" after spaces are
                // removed, and the "charset=" part gives UTF-8.
                String charset = "Shift-JIS";
                int status = con.getResponseCode();

                if (status == HttpURLConnection.HTTP_OK) {
                    // 正常に通信が行えた場合
                    // HTTPヘッダからcharsetを取得 ※無ければデフォルト(Shift_JIS)を設定
                    String[] contentTypes = con.getHeaderField("Content-Type").replace(" ", "").split(";");
                    for(String contentType : contentTypes){
                        if(contentType.startsWith("charset=")) {
                            charset = contentType.substring("charset=".length());
                            break;
                        }
                    }
                    BufferedReader br = null;
                    try{
                        // レスポンスBodyの取得
                        br = new BufferedReader(new InputStreamReader(con.getInputStream(), charset) );
                    }catch (Exception e){
                        System.out.println(con.getResponseCode() + " " + con.getResponseMessage());
                        br = new BufferedReader(new InputStreamReader(con.getErrorStream(), charset) );
                    }

                    String body;

                    while ((body = br.readLine()) != null) {
                        // Each line loses its first and last character before JSON parsing, e.g.
                        // [{"CPW":"x"}] becomes {"CPW":"x"}. A line with no CPW value clears the
                        // code, and the last line read decides the final value.
                        String jsonData = body.substring(1, body.length() - 1);
                        JSONObject json = new JSONObject(jsonData);
                        if( ! json.isNull("CPW")  ) globals.cpw =  json.getString("CPW");
                        else globals.cpw = "";
                    }
                    br.close();

                    // An empty password code counts as failure; for replies other than 200 the
                    // flag is left as it was.
                    if("".equals(globals.cpw)) mLoginSuccess = false;
                    else mLoginSuccess = true;

                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The connection is released on every path, including after exceptions, which are
                // only printed.
                if (con != null) con.disconnect();
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            mAuthTask = null;
        }

        @Override
        protected void onCancelled() {
            mAuthTask = null;
        }
    }

    /**
     * Handles special links, records navigations on the scroll stack, restores scroll after back
     * navigation, and refreshes badges and the overlay after each page load.
     */
    public final class LocalViewClient extends WebViewClient {
        private boolean errDisp;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true tells the WebView that the app handled the URL, so it does not load
            // it.
            if (url.startsWith("mailto:")) {
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                startActivity(intent);
                showProgress(false);
                return true;
            }

            // A logout link finishes the activity and ends the whole app process.
            if (url.indexOf("DOC=logout") >= 0){
                finish();
                showProgress(false);
                android.os.Process.killProcess(android.os.Process.myPid());
                return false;
            }

            if (url.indexOf("tel:") >= 0) {
                Intent intentcall = new Intent();
                intentcall.setAction(Intent.ACTION_DIAL);
                intentcall.setData(Uri.parse(url));
                startActivity(intentcall);
                mBack=0;
                return true;
            }

            if (url.indexOf("DOC=sns_message") >= 0){
                Uri uri = Uri.parse(url);
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(i);
                mBack=0;
                return true;
            }

                // Ordinary links are recorded without forcing, so reloading the current page
                // updates its scroll instead of pushing a duplicate entry, and false lets the
                // WebView load the URL itself.
                setUrlArray(view, url, false);
                mBack=0;
                return false;
        }

        @Override
        public void onPageStarted(
                WebView view, String url,Bitmap favicon) {
            // Each page start refreshes the notification count and clears the error flag for the
            // new load.
            globals.API_GetNotificationNumber();
            errDisp = false;
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            // Runs on the page finish that brings mBack to 0. Entries are popped until the one
            // below the top matches the loaded URL. That entry's scroll is restored after one
            // second and the top is popped. For example, [A,B,C] going back to A removes C, finds
            // A at index 0, scrolls to A's saved offsets and leaves [A].
            if(mBack != 0) {
                mBack--;
                if(mBack == 0) {
                     if(mArrayIndex >= 2)  {
                        // 戻り先のURLが見つかるまで履歴を削る
                        while(!mUrls.get(mArrayIndex-2).equals(url)) {
                            mUrls.remove(mArrayIndex-1);
                            mScrX.remove(mArrayIndex-1);
                            mScrY.remove(mArrayIndex-1);
                            mArrayIndex--;
                            // No stored page matches, so the stack is emptied and the overlay is
                            // hidden before returning early.
                            if (mArrayIndex < 2) {
                                mUrls.remove(0);
                                mScrX.remove(0);
                                mScrY.remove(0);
                                mArrayIndex=0;
                                showProgress(false);
                                return;
                            }
                        }
                        mPostX=mScrX.get(mArrayIndex-2);
                        mPostY=mScrY.get(mArrayIndex-2);

                        mUrls.remove(mArrayIndex-1);
                        mScrX.remove(mArrayIndex-1);
                        mScrY.remove(mArrayIndex-1);
                        mArrayIndex--;

                        mWebView = view;
                        // Delayed by 1000 ms so the scroll is applied after the page has laid out;
                        // applied earlier it might be clamped or overwritten.
                        view.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                mWebView.setScrollX(mPostX);
                                mWebView.setScrollY(mPostY);
                            }

                        },1000);
                    } else if (mArrayIndex == 1)  {
                        mUrls.remove(0);
                        mScrX.remove(0);
                        mScrY.remove(0);
                        mArrayIndex=0;
                    }
                }
            }

            if(mSNS != 0) {
                mSNS--;
                if (mSNS == 0) {
                    myWebView.goBack();
                }
            }

            if(mSelect != 0) {
                mSelect--;
                if(mSelect == 0) {
                    globals.SetPushRecieveTime();
                    globals.SetPushNotificationShopList();
                }
            }

            // The drawer badge and any pending app points are refreshed after every page load, and
            // then the overlay is hidden.
            setMenuBadge(mPrefs.getInt("badge", 0));
            dispAppliPoint();

            showProgress(false);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            // Resource loads of an SNS message page are force-pushed onto the stack, except while
            // a back move is in progress.
            if(url.indexOf("DOC=sns_message") >= 0 && mBack == 0) {
                setUrlArray(view, url, true);
            } else if (url.indexOf("DOC=logout") >= 0){
                finish();
                showProgress(false);
           }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            String localPath = "file:///android_asset/error.html";

            // Errors with a negative code mark the load as failed, push the local error page path
            // onto the stack and show a long toast; this method does not load the error page.
            if(errorCode < 0) {
                errDisp = true;
                setUrlArray(myWebView, localPath, true);

                Toast toast = Toast.makeText(NaviActivity.this, "通信エラーが発生しました", Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

}
