/*
 * Holds app-wide member state in an Application subclass and talks to the member HTTP API. Each
 * request method builds a form-encoded POST body stamped with TIME (getNowDate) and HT (getHT of
 * that same time string), raises its busy flag and stores its request code in mParam. The API_
 * methods then run postAPI on a pool thread through a PostAPI task, and the APIf_ methods call
 * postAPI directly in the calling thread. postAPI parses the reply by request code into fields and
 * SharedPreferences, then its finally block clears the busy flag and records in mNoAnswer whether
 * a parsed reply was missing. GlobalsAllInit must run before any method that reads or writes
 * preferences, because it is the only place mPrefs is assigned.
 */
package net.fentetec.memberapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/* 基本設定 */

// 地域設定/HTTPポスト処理

public class Globals extends MultiDexApplication {

    /**
     * Default SharedPreferences of this Application; null until GlobalsAllInit runs, so every
     * preference-backed check (profile, APPID, day keys, push settings, badge) depends on that
     * call happening first.
     */
    private SharedPreferences mPrefs;

    /**
     * Resets the session flags and binds mPrefs; it must be called before any API_Check*, day-key
     * or push method, and also before any postAPI reply that writes preferences (cases 1, 2, 18
     * and 22).
     */
    public void GlobalsAllInit() {
        logout = false;             // ログアウトフラグ
        mInputNum = false;          // 入力選択判定フラグ
        firstLogin = false;

        // SharedPreference設定
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The base context has to be attached before MultiDex can locate and load the secondary
        // dex files, so this order matters.
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    // 現在リクエスト中のAPIのBusy判定
    public boolean API_CheckBusy() {
        // Reports the busy flag of the request code in mParam, which is the most recently started
        // request anywhere in the app; if two requests overlap, this reflects only the later one.
        // Codes 1, 2 and 3 have no busy flag and fall to the default false, as do codes 8 and 9.
        switch (mParam) {
            case -1:
                return updatebusy;
            case 4:
                return areabusy;
            case 5:
                return reginfobusy;
            case 6:
            case 7:
                return regbusy;
            case 10:
                return mApidBusy;
            case 11:
                return mMstatBusy;
            case 12:
                return mUsablBusy;
            case 13:
                return mMinfoBusy;
            case 14:
                return mARegBusy;
            case 15:
                return mAAddBusy;
            case 16:
                return mSSMSBusy;
            case 17:
                return mCSMSBusy;
            case 18:
                return mLBnsBusy;
            case 19:
                return mLoginBusy;
            case 20:
                return mPWChgBusy;
            case 21:
                return mUsaIDBusy;
            case 22:
                return mGetNBusy;
            default:
                return false;
        }
    }

    // 現在リクエスト中のAPIが応答なし・エラーで終わったか
    public boolean API_CheckNoAnswer() {
        // True when the last request for code mParam ended without a fully parsed reply (non-200
        // status, exception, or JSON parse failure); it is reset to false at the start of each
        // postAPI call for that code.
        return mNoAnswer[mParam];
    }


    // APIグループ
    public String mApiGroup = "examplegroup";

    // APIアクセス結果
    private int mResult;
    /**
     * Session credential returned by the login reply (case 19) and sent as CPW by member-info,
     * login-bonus, update, password-change and notification requests, so login has to finish
     * before those are issued.
     */
    public String cpw = "";
    public boolean login = false;
    public boolean retry = false;

    public int icon;

    /**
     * Filled by the area-list reply (case 4) with a JSON object whose keys are area names, each
     * mapped to 1; it is set to "{}" before parsing, so a parse failure leaves it empty.
     */
    public String AREA = "";    // api_area
    public boolean noFinish = false;

    public boolean mSMSret = false;
    public boolean logout;
    public boolean mInputNum;
    public boolean prof_set = false;        // プロフィールセットフラグ
    public boolean firstLogin = false;
    public String IMEI;
    public String IMSI;
    public String PHONE_NUMBER;
    public final int TIME_OUT_WAIT = 15;

    public int mPrev;
    public String mShop;
    public int mNaviLogin = 0;
    /**
     * Bit field from the getstat reply when the request was sent by APPID; bits 8, 64, 128 and
     * 0x1800 are read by the API_Check* and API_Chech* methods.
     */
    public int mAppStatAPPID;   // ステータス(APPID)
    /**
     * Bit field from the getstat reply when the request was sent by PHONE; bit 1 and the 0x102
     * pair are read by the membership checks.
     */
    public int mAppStatPHONE;   // ステータス(PHONE)
    public int mAddPoint;       // ログインボーナス

    public boolean mLogin;
    public String mPushID;
    public String mWaitNumber;

    /**
     * Application ID used in request bodies; set from the getappid reply (case 10) or from
     * preferences by API_CheckApplicationMemberRegist.
     */
    public String mAppID = "";

    /**
     * Set by the getstat request builder to record whether APPID (true) or PHONE (false) was sent,
     * so the reply in case 11 lands in mAppStatAPPID or mAppStatPHONE respectively.
     */
    public boolean mStatType = false;

    public boolean mUsable = false;
    public boolean mUsableUserID = false;

    public String mPhoneNum = "";

    public boolean mSMSexist;
    public String mPhoneDispNum = "";

    public String mPhoneNumi = "";

    public String mPhoneDispNumi = "";

    public String mPremiumPhoneNum = "";
    /**
     * Receives the debug_nosend value from the send-SMS reply with its first six characters
     * removed.
     */
    public String mSMSCode = "";    // SMS送信デバッグ用
    public String mGroup = "";

    public String mUserID = "TestUserID";
    public String mUserHideID = "HideUserID";

    public boolean mSMSResult = false;
    public boolean mRegSuccess = false;
    public boolean mPWChgSuccess = false;   // パスワード変更成功フラグ
    public String mEnquete;

    /**
     * Task references, one per request code; PostAPI sets its own field back to null in
     * onPostExecute or onCancelled.
     */
    private PostAPI mApidTask = null;   // ApplicationID Regist
    private PostAPI mMstatTask = null;  // Get Application Status
    private PostAPI mUsablTask = null;  // Usable Phone Number
    private PostAPI mMinfoTask = null;  // GET MemberInfo
    private PostAPI mARegTask = null;   // Application Regist
    private PostAPI mAAddTask = null;   // Application Add
    private PostAPI mSSMSTask = null;   // SEnd SMS
    private PostAPI mCSMSTask = null;   // Confirm SMS
    private PostAPI mLBnsTask = null;   // Login Bonus
    private PostAPI mLoginTask = null;  // Premium/Application Login
    private PostAPI mPWChgTask = null;  // Password Change
    private PostAPI mUsaIDTask = null;  // Usable UserID
    private PostAPI mGetNTask = null;   // Get Notification Number

    /**
     * Busy flags are volatile because a pool thread clears them in postAPI while another thread
     * polls them through the _Wait and _Busy methods.
     */
    public volatile boolean mApidBusy;       // Create ApplicationID Busy判定(ApplicationID取得API)
    public volatile boolean mMstatBusy;      // Get Member Status Busy(Profile有無チェックAPI)
    public volatile boolean mUsablBusy;      // Check Usable PhoneNumber Busy(重複登録チェックAPI)
    public volatile boolean mMinfoBusy;      // GET MemberInfo　(MemberInfo取得API)
    public volatile boolean mARegBusy;       // Application Regist Busy
    public volatile boolean mAAddBusy;       // Application Add Busy
    public volatile boolean mSSMSBusy;       // SEnd SMS Busy(SMS送信API)
    public volatile boolean mCSMSBusy;       // Confirm SMS Busy(SMS認証API)
    public volatile boolean mLBnsBusy;       // Login Bonus Busy(1日1回ログインボーナスAPI)
    public volatile boolean mLoginBusy;      // Premium Login Busy(ログイン認証API)
    public volatile boolean mPWChgBusy;      // PASSWord Change Busy(パスワード変更API)
    public volatile boolean mUsaIDBusy;      // USable USERID Busy(ユーザID重複チェックAPI)
    public volatile boolean mGetNBusy;       // GET Notification Busy(通知_未読件数)
    /**
     * Indexed by request code 0 to 22; postAPI writes the slot for the code it ran, and
     * API_CheckNoAnswer reads the slot for mParam.
     */
    private final boolean[] mNoAnswer = new boolean[23];   // 応答なし・エラーで終わった要求(mParamごと)

    // API設定
    public final String ApiBase = "https://api.memberapp.example/api/appuser/index.cgi";
    // push api設定 test
    public int testPush = 0;
    // 現在リクエスト中
    public int mParam = 0;
    // リクエストフラグ
    // -1:更新 1:push通知用ショップID取得 2:push受信時間帯取得 3:ポイント取得 4:エリア取得 5:登録情報取得 6,7:会員登録 10-22:appuser API
    public volatile boolean updatebusy;
    public volatile boolean areabusy;
    public volatile boolean reginfobusy;
    public volatile boolean regbusy;
    /**
     * Starts at 0 and is reset to 0 both when the request is sent and when its reply is handled in
     * case 5, so the Check*Member methods that test other values see those values only if
     * something else sets them.
     */
    private int    mRegInfo = 0;// NOTREG:0 MAILMEMBER:2 WAITMEMBER:3 MEMBER:1,4

    private PostAPI mPushTask = null;
    private PostAPI mTimeTask = null;
    private PostAPI mPointTask = null;
    private PostAPI mAreaTask = null;
    private PostAPI mReginfoTask = null;
    private PostAPI mRegTask = null;


    public Globals() {
        super();
    }



    // プロフィール設定
    public boolean API_CheckProfile() {
        // The stored flag wins when it is true; otherwise the in-memory prof_set, which a getstat
        // reply with both 0x1800 bits set can raise, decides.
        boolean prof = mPrefs.getBoolean("prof_set", false);
        if (prof) return true;
        return prof_set;
    }

    public void API_SetProfile() {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean("prof_set", true);
        editor.apply();
    }

    /**
     * Persists the application ID under the APPID key so API_CheckApplicationMemberRegist can
     * restore it on a later launch.
     */
    public void API_SetApplicationMemberRegist(String appid) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString("APPID", appid);
        editor.apply();
    }

    /**
     * An empty stored value means no ID was saved and mAppID is left untouched; otherwise the
     * saved ID is copied into mAppID before returning true.
     */
    public boolean API_CheckApplicationMemberRegist() {
        String appid = mPrefs.getString("APPID", "");
        if ("".equals(appid)) return false;
        mAppID = appid;
        return true;
    }


    public String API_GetApplicationID()
    {
        return mAppID;
    }

    public boolean API_ChechCertification()
    {
        // Bit 64 is checked before bit 128, so with stat 192 (both set) the result is true and
        // mSMSexist is false; with only 128 it is true and mSMSexist is true; with neither,
        // mSMSexist is not changed.
        if ((mAppStatAPPID & 64) == 64) {
            mSMSexist = false;
            return true;
        }
        if ((mAppStatAPPID & 128) == 128) {
            mSMSexist = true;
            return true;
        }
        return false;
    }

    public boolean API_ChechPhoneNumberUsable()
    {
        return mUsable;
    }

    public boolean API_ChechPremiumMember()
    {
        boolean func = false;
        // Tests bit 1 of the PHONE status; stat 0x103 gives true, stat 0x102 gives false.
        if ((mAppStatPHONE & 1) == 1) {
            func = true;
        }
        return func;
    }

    // アプリメンバーチェック
    public boolean API_CheckApplicationMember()
    {
        boolean func = false;
        // Tests bit 8 of the APPID status; stat 0x1808 gives true, stat 0x1800 gives false.
        if ((mAppStatAPPID & 8) == 8) {
            func = true;
        }
        return func;
    }

    // 給付可能メンバチェック
    public boolean API_CheckAssignMember()
    {
        boolean func = false;
        // Same bit test as API_ChechPremiumMember, on bit 1 of the PHONE status.
        if ((mAppStatPHONE & 1) == 1) {
            func = true;
        }
        return func;
    }

    // 給付再設定
    public boolean API_CheckResetMember()
    {
        boolean func = false;
        // Both bits of the 0x102 mask must be set: stat 0x103 masks to 0x102 and gives true, while
        // 0x100 masks to 0x100 and gives false.
        if ((mAppStatPHONE & 0x102) == 0x102) {
            func = true;
        }
        return func;
    }

    public boolean API_CheckMemberRegistSuccess()
    {
        return mRegSuccess;
    }


    // アプリID作成
    public void API_CreateApplicationID(String phone) {
        // HT is derived from the same tm that is sent as TIME, so the pair can be checked against
        // each other; both come from local device time.
        String tm = Globals.getNowDate();
        String ht = Globals.getHT(tm);
        String url = ApiBase;
        String post = "CMD=getappid&PHONE=" + phone + "&TIME=" + tm + "&HT=" + ht;
        // The busy flag and mParam are set before the task is built, because PostAPI copies mParam
        // into mFunc in its constructor; building the task first would tag it with the previous
        // request code.
        mApidBusy = true;
        mParam = 10;
        mApidTask = new PostAPI(url, post);
        // Runs on the shared thread pool rather than AsyncTask's serial executor, so several
        // requests can be in flight at once.
        mApidTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }
    /**
     * Synchronous variant: postAPI runs in the calling thread, so the busy flag is already false
     * and the result fields are set when this returns.
     */
    public void APIf_CreateApplicationID(String phone) {
        String tm = Globals.getNowDate();
        String ht = Globals.getHT(tm);
        String url = ApiBase;
        String post = "CMD=getappid&PHONE=" + phone + "&TIME=" + tm + "&HT=" + ht;
        mApidBusy = true;
        mParam = 10;
        postAPI(url, post, mParam);
    }

    // アプリID作成(電話番号なし：WIFI接続用API)
    public void API_CreateApplicationIDnp() {
        // Same getappid request without PHONE, for use when no phone number is available.
        String tm = Globals.getNowDate();
        String ht = Globals.getHT(tm);
        String url = ApiBase;
        String post = "CMD=getappid&TIME=" + tm + "&HT=" + ht;
        mApidBusy = true;
        mParam = 10;
        mApidTask = new PostAPI(url, post);
        mApidTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }
    public void APIf_CreateApplicationIDnp() {
        String tm = Globals.getNowDate();
        String ht = Globals.getHT(tm);
        String url = ApiBase;
        String post = "CMD=getappid&TIME=" + tm + "&HT=" + ht;
        mApidBusy = true;
        mParam = 10;
        postAPI(url, post, mParam);
    }

    /**
     * True once the getappid reply has been handled or the request has failed; check
     * API_CheckNoAnswer to tell the two apart.
     */
    public boolean API_CreateApplicationID_Wait() {
        return (!mApidBusy);
    }

    // true:not complete / false:complete
    public boolean API_CreateApplicationID_Busy() {
        return mApidBusy;
    }




    // メンバ登録判定
    public void API_GetApplicationStatus(String appid, String phone) {
        String tm = Globals.getNowDate();
        String ht = Globals.getHT(tm);
        String url = ApiBase;
        String post = "";
        // A non-empty appid selects lookup by APPID (mStatType true); an empty appid falls back to
        // lookup by PHONE (mStatType false), and the reply handler uses this choice.
        if (!"".equals(appid)) {
            post = "CMD=getstat&APPID=" + appid + "&TIME=" + tm +"&HT=" + ht + "&GROUP=" + mApiGroup;
            mStatType = true;
        } else {
            post = "CMD=getstat&PHONE=" + phone + "&TIME=" + tm +"&HT=" + ht + "&GROUP=" + mApiGroup;
            mStatType = false;
        }
        mMstatBusy = true;
        mParam = 11;
        mMstatTask = new PostAPI(url, post);
        mMstatTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }
    /**
     * Synchronous form of the same status lookup; mStatType is set before the call so the reply
     * handler routes the stat value correctly.
     */
    public void APIf_GetApplicationStatus(String appid, String phone) {
        String tm = Globals.getNowDate();
        String ht = Globals.getHT(tm);
        String url = ApiBase;
        String post = "";
        if (!"".equals(appid)) {
            post = "CMD=getstat&APPID=" + appid + "&TIME=" + tm +"&HT=" + ht + "&GROUP=" + mApiGroup;
            mStatType = true;
        } else {
            post = "CMD=getstat&PHONE=" + phone + "&TIME=" + tm +"&HT=" + ht + "&GROUP=" + mApiGroup;
            mStatType = false;
        }
        mMstatBusy = true;
        mParam = 11;
        postAPI(url, post, mParam);
    }

    /**
     * True once the getstat request has finished, whether or not it produced a reply.
     */
    public boolean API_GetApplicationStatus_Wait() {
        return (!mMstatBusy);
    }

    // true:not complete / false:complete
    public boolean API_GetApplicationStatus_Busy() {
        return mMstatBusy;
    }




    // 指定の電話番号利用可否判定
    public void API_CheckUsablePhoneNumber(String phone) {
        String tm = Globals.getNowDate();
        String ht = Globals.getHT(tm);
        String url = ApiBase;
        // PHONE is inserted unencoded, so it must not contain characters such as & or = that would
        // split the form body.
        String post = "CMD=isusablephone&PHONE=" + phone + "&TIME=" + tm + "&HT=" + ht + "&GROUP=" + mApiGroup;
        mUsablBusy = true;
        mParam = 12;
        mUsablTask = new PostAPI(url, post);
        mUsablTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }
    public void APIf_CheckUsablePhoneNumber(String phone) {
        String tm = Globals.getNowDate();
        String ht = Globals.getHT(tm);
        String url = ApiBase;
        String post = "CMD=isusablephone&PHONE=" + phone + "&TIME=" + tm + "&HT=" + ht + "&GROUP=" + mApiGroup;
        mUsablBusy = true;
        mParam = 12;
        postAPI(url, post, mParam);
    }

    /**
     * Poll until true, then read API_ChechPhoneNumberUsable; mUsable keeps its earlier value if
     * the reply had no result field.
     */
    public boolean API_CheckUsablePhoneNumber_Wait() {
        return (!mUsablBusy);
    }

    // true:not complete / false:complete
    public boolean API_CheckUsablePhoneNumber_Busy() {
        return mUsablBusy;
    }




    // メンバ情報取得
    public void API_GetMemberInfo() {
        String tm = Globals.getNowDate();
        String ht = Globals.getHT(tm);
        String url = ApiBase;
        // Depends on cpw from an earlier login reply; with an empty cpw the CPW field is sent
        // empty.
        String post = "CMD=getmember&CPW=" + this.cpw + "&TIME=" + tm + "&HT=" + ht + "&GROUP=" + mApiGroup;
        mMinfoBusy = true;
        mParam = 13;
        mMinfoTask = new PostAPI(url, post);
        mMinfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }
    public void APIf_GetMemberInfo() {
        String tm = Globals.getNowDate();
        String ht = Globals.getHT(tm);
        String url = ApiBase;
        String post = "CMD=getmember&CPW=" + this.cpw + "&TIME=" + tm + "&HT=" + ht + "&GROUP=" + mApiGroup;
        mMinfoBusy = true;
        mParam = 13;
        postAPI(url, post, mParam);
    }

    /**
     * Poll until true, then read mPremiumPhoneNum, mUserID and mGroup set by case 13.
     */
    public boolean API_GetMemberInfo_Wait() {
        return (!mMinfoBusy);
    }

    // true:not complete / false:complete
    public boolean API_GetMemberInfo_Busy() {
        return mMinfoBusy;
    }




    // アプリ用IDの登録
    public void API_RegistApplicationMember(String appid, String phone, boolean flg) {
        String tm = Globals.getNowDate();
        String ht = Globals.getHT(tm);
        String url = ApiBase;
        String post = "";
        // flg adds FORCE=1 to the regist command; otherwise the body is identical.
        if (flg) {
            post = "CMD=regist&APPID=" + appid + "&FORCE=1&PHONE=" + phone + "&TIME=" + tm + "&HT=" + ht + "&GROUP=" + mApiGroup;
        } else {
            post = "CMD=regist&APPID=" + appid + "&PHONE=" + phone + "&TIME=" + tm + "&HT=" + ht + "&GROUP=" + mApiGroup;
        }
        // mRegSuccess is cleared before sending so a failed or unparsed reply reads as not
        // registered rather than keeping an older success.
        mRegSuccess = false;
        mARegBusy = true;
        mParam = 14;
        mARegTask = new PostAPI(url, post);
        mARegTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }
    /**
     * Synchronous form of the regist request; mRegSuccess holds the outcome when this returns.
     */
    public void APIf_RegistApplicationMember(String appid, String phone, boolean flg) {
        String tm = Globals.getNowDate();
        String ht = Globals.getHT(tm);
        String url = ApiBase;
        String post = "";
        if (flg) {
            post = "CMD=regist&APPID=" + appid + "&FORCE=1&PHONE=" + phone + "&TIME=" + tm + "&HT=" + ht + "&GROUP=" + mApiGroup;
        } else {
            post = "CMD=regist&APPID=" + appid + "&PHONE=" + phone + "&TIME=" + tm + "&HT=" + ht + "&GROUP=" + mApiGroup;
        }
        mRegSuccess = false;
        mARegBusy = true;
        mParam = 14;
        postAPI(url, post, mParam);
    }

    public boolean API_RegistApplicationMember_Wait() {
        return (!mARegBusy);
    }

    // true:not complete / false:complete
    public boolean API_RegistApplicationMember_Busy() {
        return mARegBusy;
    }




    // アプリ用IDの更新(電話番号なしの場合はCPWで更新)
    public void API_AddApplicationMember(String appid, String phone) {
        String tm = Globals.getNowDate();
        String ht = Globals.getHT(tm);
        String url = ApiBase;
        String post = "";
        // With a phone number the update identifies the member by PHONE; with an empty phone it
        // uses the session cpw instead.
        if (!"".equals(phone)) {
            post = "CMD=update&APPID=" + appid + "&PHONE=" + phone + "&TIME=" + tm + "&HT=" + ht + "&GROUP=" + mApiGroup;
        } else {
            post = "CMD=update&APPID=" + appid + "&CPW=" + this.cpw + "&TIME=" + tm + "&HT=" + ht + "&GROUP=" + mApiGroup;
        }
        mRegSuccess = false;
        mAAddBusy = true;
        mParam = 15;
        mAAddTask = new PostAPI(url, post);
        mAAddTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }
    /**
     * Synchronous form of the update request; shares mRegSuccess with the regist request, so only
     * the most recent of the two is reflected.
     */
    public void APIf_AddApplicationMember(String appid, String phone) {
        String tm = Globals.getNowDate();
        String ht = Globals.getHT(tm);
        String url = ApiBase;
        String post = "";
        if (!"".equals(phone)) {
            post = "CMD=update&APPID=" + appid + "&PHONE=" + phone + "&TIME=" + tm + "&HT=" + ht + "&GROUP=" + mApiGroup;
        } else {
            post = "CMD=update&APPID=" + appid + "&CPW=" + this.cpw + "&TIME=" + tm + "&HT=" + ht + "&GROUP=" + mApiGroup;
        }
        mRegSuccess = false;
        mAAddBusy = true;
        mParam = 15;
        postAPI(url, post, mParam);
    }

    /**
     * Poll until true, then read API_CheckMemberRegistSuccess for the update outcome.
     */
    public boolean API_AddApplicationMember_Wait() {
        return (!mAAddBusy);
    }

    // true:not complete / false:complete
    public boolean API_AddApplicationMember_Busy() {
        return mAAddBusy;
    }




    // SMS送信(電話番号のチェックを別途行うことを前提に)
    // dbg:true の場合は NOSEND=1 で送信せずコードのみ取得
    public void API_SendSMS(String appid, String phone, boolean Reuse, boolean dbg) {
        String tm = Globals.getNowDate();
        String ht = Globals.getHT(tm);
        String url = ApiBase;
        String post = "";
        // Reuse picks the sendreusephonesms command and dbg adds NOSEND=1; the four combinations
        // differ only in those two parts of the body.
        if (Reuse) {
            if (dbg) {
                post = "CMD=sendreusephonesms&NOSEND=1&APPID=" + appid + "&PHONE=" + phone + "&TIME=" + tm + "&HT=" + ht + "&GROUP=" + mApiGroup;
            } else {
                post = "CMD=sendreusephonesms&APPID=" + appid + "&PHONE=" + phone + "&TIME=" + tm + "&HT=" + ht + "&GROUP=" + mApiGroup;
            }
        } else {
            if (dbg) {
                post = "CMD=sendphonesms&NOSEND=1&APPID=" + appid + "&PHONE=" + phone + "&TIME=" + tm + "&HT=" + ht + "&GROUP=" + mApiGroup;
            } else {
                post = "CMD=sendphonesms&APPID=" + appid + "&PHONE=" + phone + "&TIME=" + tm + "&HT=" + ht + "&GROUP=" + mApiGroup;
            }
        }
        mSSMSBusy = true;
        mParam = 16;
        mSSMSTask = new PostAPI(url, post);
        mSSMSTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }
    /**
     * Synchronous form of the SMS send; with dbg set, mSMSCode holds the trimmed debug value on
     * return.
     */
    public void APIf_SendSMS(String appid, String phone, boolean Reuse, boolean dbg) {
        String tm = Globals.getNowDate();
        String ht = Globals.getHT(tm);
        String url = ApiBase;
        String post = "";
        if (Reuse) {
            if (dbg) {
                post = "CMD=sendreusephonesms&NOSEND=1&APPID=" + appid + "&PHONE=" + phone + "&TIME=" + tm + "&HT=" + ht + "&GROUP=" + mApiGroup;
            } else {
                post = "CMD=sendreusephonesms&APPID=" + appid + "&PHONE=" + phone + "&TIME=" + tm + "&HT=" + ht + "&GROUP=" + mApiGroup;
            }
        } else {
            if (dbg) {
                post = "CMD=sendphonesms&NOSEND=1&APPID=" + appid + "&PHONE=" + phone + "&TIME=" + tm + "&HT=" + ht + "&GROUP=" + mApiGroup;
            } else {
                post = "CMD=sendphonesms&APPID=" + appid + "&PHONE=" + phone + "&TIME=" + tm + "&HT=" + ht + "&GROUP=" + mApiGroup;
            }
        }
        mSSMSBusy = true;
        mParam = 16;
        postAPI(url, post, mParam);
    }

    /**
     * True once the send-SMS request has finished; failure shows only through API_CheckNoAnswer.
     */
    public boolean API_SendSMS_Wait() {
        return (!mSSMSBusy);
    }

    // true:not complete / false:complete
    public boolean API_SendSMS_Busy() {
        return mSSMSBusy;
    }




    // SMS確認
    public void API_RegistrationSMS(String appid, String phone, String code, boolean Reuse) {
        String tm = Globals.getNowDate();
        String ht = Globals.getHT(tm);
        String url = ApiBase;
        String post = "";
        if (Reuse) {
            // Reuse selects verifyreusephone, otherwise verifyphone; CODE carries the code the
            // user entered.
            post = "CMD=verifyreusephone&APPID=" + appid + "&PHONE=" + phone + "&CODE=" + code + "&TIME=" + tm + "&HT=" + ht + "&GROUP=" + mApiGroup;
        } else {
            post = "CMD=verifyphone&APPID=" + appid + "&PHONE=" + phone + "&CODE=" + code + "&TIME=" + tm + "&HT=" + ht + "&GROUP=" + mApiGroup;
        }
        mCSMSBusy = true;
        mParam = 17;
        mCSMSTask = new PostAPI(url, post);
        mCSMSTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }
    /**
     * Synchronous form of SMS verification; mSMSResult holds the outcome on return.
     */
    public void APIf_RegistrationSMS(String appid, String phone, String code, boolean Reuse) {
        String tm = Globals.getNowDate();
        String ht = Globals.getHT(tm);
        String url = ApiBase;
        String post = "";
        if (Reuse) {
            post = "CMD=verifyreusephone&APPID=" + appid + "&PHONE=" + phone + "&CODE=" + code + "&TIME=" + tm + "&HT=" + ht + "&GROUP=" + mApiGroup;
        } else {
            post = "CMD=verifyphone&APPID=" + appid + "&PHONE=" + phone + "&CODE=" + code + "&TIME=" + tm + "&HT=" + ht + "&GROUP=" + mApiGroup;
        }
        mCSMSBusy = true;
        mParam = 17;
        postAPI(url, post, mParam);
    }

    public boolean API_RegistrationSMS_Wait() {
        return (!mCSMSBusy);
    }

    // true:not complete / false:complete
    public boolean API_RegistrationSMS_Busy() {
        return mCSMSBusy;
    }

    // return SMS_Confirm result
    public boolean API_CheckRegistrationSMS() {
        // Reflects the last verify reply's result == 0; it is not cleared before a new request, so
        // a failed request leaves the previous value.
        return mSMSResult;
    }


    // login_bonus
    public void API_AddLoginBonus() {
        // 1日1回のみ送信(送信済みは応答を受けてから記録: postAPI case 18)
        if (!checkLastLoginDay()) {
            return;
        }

        // Only reached when today's day key differs from the stored last_login value; the key is
        // saved in case 18 after a parsed reply, so a failed send lets a later call try again the
        // same day.
        String tm = Globals.getNowDate();
        String ht = Globals.getHT(tm);
        String url = ApiBase;
        String post = "CMD=access&CPW=" + this.cpw + "&TIME=" + tm + "&HT=" + ht + "&GROUP=" + mApiGroup;
        mLBnsBusy = true;
        mParam = 18;
        mLBnsTask = new PostAPI(url, post);
        mLBnsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }
    /**
     * Unlike API_AddLoginBonus, this sends without the once-a-day check; the reply still updates
     * last_login.
     */
    public void APIf_AddLoginBonus() {
        String tm = Globals.getNowDate();
        String ht = Globals.getHT(tm);
        String url = ApiBase;
        String post = "CMD=access&CPW=" + this.cpw + "&TIME=" + tm + "&HT=" + ht + "&GROUP=" + mApiGroup;
        mLBnsBusy = true;
        mParam = 18;
        postAPI(url, post, mParam);
    }

    /**
     * True once the login-bonus request has finished; mAddPoint carries the add_point value if the
     * reply had one.
     */
    public boolean API_AddLoginBonus_Wait() {
        return (!mLBnsBusy);
    }

    // true:not complete / false:complete
    public boolean API_AddLoginBonus_Busy() {
        return mLBnsBusy;
    }


    // premium_login (phone_number_login when "id" = phone_number)
    public void API_LoginPremiumMember(String id, String pw, String sdata) {
        String tm = Globals.getNowDate();
        String ht = Globals.getHT(tm);
        String url = ApiBase;
        // Only USERID, PW and TOKEN are percent-encoded with Uri.encode; the other fields are
        // built from values that are already plain.
        String post = "CMD=login&USERID=" + Uri.encode(id) + "&PW=" + Uri.encode(pw) + "&TOKEN=" + Uri.encode(sdata) + "&TIME=" + tm + "&HT=" + ht + "&GROUP=" + mApiGroup;
        mLoginBusy = true;
        mParam = 19;
        mLoginTask = new PostAPI(url, post);
        mLoginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }
    public void APIf_LoginPremiumMember(String id, String pw, String sdata) {
        String tm = Globals.getNowDate();
        String ht = Globals.getHT(tm);
        String url = ApiBase;
        String post = "CMD=login&USERID=" + Uri.encode(id) + "&PW=" + Uri.encode(pw) + "&TOKEN=" + Uri.encode(sdata) + "&TIME=" + tm + "&HT=" + ht + "&GROUP=" + mApiGroup;
        mLoginBusy = true;
        mParam = 19;
        postAPI(url, post, mParam);
    }

    public void API_LoginApplicationMember(String id, String sdata) {
        String tm = Globals.getNowDate();
        String ht = Globals.getHT(tm);
        String url = ApiBase;
        // Application login sends APPID unencoded and only TOKEN encoded; the reply's CPW becomes
        // the session credential, as with premium login.
        String post = "CMD=login&APPID=" + id + "&TOKEN=" + Uri.encode(sdata) + "&TIME=" + tm + "&HT=" + ht + "&GROUP=" + mApiGroup;
        mLoginBusy = true;
        mParam = 19;
        mLoginTask = new PostAPI(url, post);
        mLoginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }
    /**
     * Synchronous form of application login; cpw is updated on return if the reply had CPW.
     */
    public void APIf_LoginApplicationMember(String id, String sdata) {
        String tm = Globals.getNowDate();
        String ht = Globals.getHT(tm);
        String url = ApiBase;
        String post = "CMD=login&APPID=" + id + "&TOKEN=" + Uri.encode(sdata) + "&TIME=" + tm + "&HT=" + ht + "&GROUP=" + mApiGroup;
        mLoginBusy = true;
        mParam = 19;
        postAPI(url, post, mParam);
    }

    /**
     * Shared by both login forms, since they use the same busy flag and request code 19.
     */
    public boolean API_Login_Wait() {
        return (!mLoginBusy);
    }

    // true:not complete / false:complete
    public boolean API_Login_Busy() {
        return mLoginBusy;
    }



    // password_change
    public void API_ChangePassword(String id, String pw) {
        String tm = Globals.getNowDate();
        String ht = Globals.getHT(tm);
        String url = ApiBase;
        // APPID and PW are encoded, CPW is sent as held; mPWChgSuccess is cleared first so a
        // failed request reads as not changed.
        String post = "CMD=changepw&APPID=" + Uri.encode(id) + "&CPW=" + this.cpw + "&PW=" + Uri.encode(pw) + "&TIME=" + tm + "&HT=" + ht + "&GROUP=" + mApiGroup;
        mPWChgSuccess = false;
        mPWChgBusy = true;
        mParam = 20;
        mPWChgTask = new PostAPI(url, post);
        mPWChgTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }
    public void APIf_ChangePassword(String id, String pw) {
        String tm = Globals.getNowDate();
        String ht = Globals.getHT(tm);
        String url = ApiBase;
        String post = "CMD=changepw&APPID=" + Uri.encode(id) + "&CPW=" + this.cpw + "&PW=" + Uri.encode(pw) + "&TIME=" + tm + "&HT=" + ht + "&GROUP=" + mApiGroup;
        mPWChgSuccess = false;
        mPWChgBusy = true;
        mParam = 20;
        postAPI(url, post, mParam);
    }

    /**
     * Poll until true, then read API_CheckChangePassword.
     */
    public boolean API_ChangePassword_Wait() {
        return (!mPWChgBusy);
    }

    // true:not complete / false:complete
    public boolean API_ChangePassword_Busy() {
        return mPWChgBusy;
    }

    public boolean API_CheckChangePassword() {
        return mPWChgSuccess;
    }



    // ユーザID利用可否判定
    public void API_CheckUsableUserID(String userid) {
        String tm = Globals.getNowDate();
        String ht = Globals.getHT(tm);
        String url = ApiBase;
        // USERID is inserted unencoded, unlike the login request where it is encoded.
        String post = "CMD=isusableuserid&USERID=" + userid + "&TIME=" + tm + "&HT=" + ht + "&GROUP=" + mApiGroup;
        mUsaIDBusy = true;
        mParam = 21;
        mUsaIDTask = new PostAPI(url, post);
        mUsaIDTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }
    public void APIf_CheckUsableUserID(String userid) {
        String tm = Globals.getNowDate();
        String ht = Globals.getHT(tm);
        String url = ApiBase;
        String post = "CMD=isusableuserid&USERID=" + userid + "&TIME=" + tm + "&HT=" + ht + "&GROUP=" + mApiGroup;
        mUsaIDBusy = true;
        mParam = 21;
        postAPI(url, post, mParam);
    }

    /**
     * Poll until true, then read mUsableUserID, which is true when the reply's result is 0.
     */
    public boolean API_CheckUsableUserID_Wait() {
        return (!mUsaIDBusy);
    }

    // true:not complete / false:complete
    public boolean API_CheckUsableUserID_Busy() {
        return mUsaIDBusy;
    }



    // GET Notification Number　API (url: see below, GETPUSHCNT=1, CPW=cpw, APPID=APPID)
    public void API_GetNotificationNumber() {
        // Goes to a different endpoint from ApiBase and sends no GROUP field.
        String url = "https://www.memberapp.example/member2/api_maguser.cgi";
        String tm = Globals.getNowDate();
        String ht = Globals.getHT(tm);
        // PRETIME comes from the pretime preference, or the current time if SetPreTime has never
        // run; the count from the reply is stored under the badge preference.
        String post = "GETPUSHCNT=1&CPW=" + this.cpw + "&APPID=" + this.API_GetApplicationID() + "&PRETIME=" + this.GetPreTime() + "&TIME=" + tm + "&HT=" + ht;
        mGetNBusy = true;
        mParam = 22;
        mGetNTask = new PostAPI(url, post);
        mGetNTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }
    public void APIf_GetNotificationNumber() {
        String url = "https://www.memberapp.example/member2/api_maguser.cgi";
        String tm = Globals.getNowDate();
        String ht = Globals.getHT(tm);
        String post = "GETPUSHCNT=1&CPW=" + this.cpw + "&APPID=" + this.API_GetApplicationID() + "&PRETIME=" + this.GetPreTime() + "&TIME=" + tm + "&HT=" + ht;
        mGetNBusy = true;
        mParam = 22;
        postAPI(url, post, mParam);
    }

    /**
     * True once the notification-count request has finished; read the badge preference for the
     * value.
     */
    public boolean API_CheckNotificationNumber_Wait() {
        return (!mGetNBusy);
    }

    // true:not complete / false:complete
    public boolean API_CheckNotificationNumber_Busy() {
        return mGetNBusy;
    }









    // regist flag
    public boolean checkMemberRegist() {
        // A phone number saved by registPhoneNumber counts as registered; initPhoneNumber stores
        // "" and makes this false.
        String regPhone = mPrefs.getString("regist_phone", "");
        return (!"".equals(regPhone));
    }

    // 通知受信時間帯ID
    private static int mTimeID = 1;
    /**
     * Static value that the push-time reply (case 2) overwrites; it starts at 1 until a reply
     * carries an id.
     */
    public int getTimeID() {
        return mTimeID;
    }

    public boolean mPush = false;
    // 1 day
    public boolean checkLastPushDay() {
        Calendar cal = Calendar.getInstance();
        // Day key built as YEAR*10000 + MONTH*100 + DATE with a zero-based month, so year Y, month
        // index 1, day 3 gives Y*10000 + 103; it only has to differ between days, not match the
        // one-based month of getNowDate.
        int day = cal.get(Calendar.YEAR) * 10000 + cal.get(Calendar.MONTH) * 100 + cal.get(Calendar.DATE);

        // A missing key reads as -1, which no day key equals, so the first check after install
        // returns true.
        int pushDay = mPrefs.getInt("last_push", -1);
        return(day != pushDay);
    }

    public void setLastPushDay() {
        Calendar cal = Calendar.getInstance();
        int day = cal.get(Calendar.YEAR) * 10000 + cal.get(Calendar.MONTH) * 100 + cal.get(Calendar.DATE);

        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putInt("last_push", day);
        editor.apply();
    }

    // 1 day's login count
    public boolean checkLastLoginDay() {
        Calendar cal = Calendar.getInstance();
        // DAY_OF_MONTH is the same Calendar field as DATE, so this key has the same format as the
        // push-day key but is stored under last_login.
        int lastday = cal.get(Calendar.YEAR) * 10000 + cal.get(Calendar.MONTH) * 100 + cal.get(Calendar.DAY_OF_MONTH);

        // -1 when never stored, so the first login-bonus call of a fresh install goes through.
        int loginDay = mPrefs.getInt("last_login", -1);
        return( lastday != loginDay );
    }
    /**
     * Called from the case 18 reply handler, so the day is recorded only after a parsed
     * login-bonus reply.
     */
    public void updateLastLoginDay() {
        Calendar cal = Calendar.getInstance();
        int lastday = cal.get(Calendar.YEAR) * 10000 + cal.get(Calendar.MONTH) * 100 + cal.get(Calendar.DAY_OF_MONTH);

        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putInt("last_login", lastday);
        editor.apply();
    }

    //-------- push ---------
    public boolean mRegResult;
    public boolean CheckRegistSuccess() { return mRegResult; }
    /**
     * Stores the current 14-digit timestamp, later sent as PRETIME by the notification-count
     * request.
     */
    public void SetPreTime() {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString("pretime", Globals.getNowDate());
        editor.apply();
    }
    public String GetPreTime() {
        // Defaults to the current time when SetPreTime has never been called.
        return mPrefs.getString("pretime", Globals.getNowDate());
    }

    // 現在時間(YYYYMMDDHHMMSS)
    public static String getNowDate() {
        Calendar cal = Calendar.getInstance();
        // Fourteen digits in local time with a one-based month (MONTH + 1) and 24-hour clock, each
        // part zero-padded.
        return String.format("%04d%02d%02d%02d%02d%02d",
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH) + 1,
                cal.get(Calendar.DATE),
                cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE),
                cal.get(Calendar.SECOND));
    }

    // md5算出(時刻+ソルト、32桁になるよう0埋め)
    public static String getHT(String tm) {
        // The salt is appended after the timestamp and the result hashed with MD5 over its UTF-8
        // bytes.
        String str = tm + "HT_SALT_PLACEHOLDER";
        String md5_str = "";
        try {
            byte[] str_bytes = str.getBytes("UTF-8");
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] md5_bytes = md.digest(str_bytes);
            // The signum 1 makes the digest a positive number; toString(16) gives lowercase hex
            // with no leading zeros.
            BigInteger b = new BigInteger(1, md5_bytes);
            md5_str = b.toString(16);
        } catch (Exception e) {}
        // Restores dropped leading zeros: a digest whose first byte is 0x0a gives 31 hex digits
        // from BigInteger, and one "0" is prepended to reach 32.
        for (int i = md5_str.length() ; i < 32 ; ++i) {
            md5_str = "0" + md5_str;
        }
        return md5_str;
    }

    // push通知ショップリスト(Topics)取得
    public void SetPushNotificationShopList() {
        // The request code is set, but no busy flag, so API_CheckBusy reports false for this
        // request and completion can't be polled.
        String url = "https://www.memberapp.example/member2/api_maguser.cgi";
        String tm = Globals.getNowDate();
        String ht = Globals.getHT(tm);
        // The favshopidlist in the reply drives topic subscriptions in case 1 only when the push
        // settings or the list changed since they were last saved.
        String post = "GETFAVSHOPIDLIST=2&CPW=" + this.cpw + "&TIME=" + tm + "&HT=" + ht + "&APPID=" + this.API_GetApplicationID();
        mParam = 1;
        mPushTask = new PostAPI(url, post);
        mPushTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }
    // push通知時間帯取得
    public void SetPushRecieveTime() {
        String url = "https://www.memberapp.example/member2/api_maguser.cgi";
        String tm = Globals.getNowDate();
        String ht = Globals.getHT(tm);
        // The reply's mask, desc and id are handled in case 2; the id is also saved as
        // recieve_time.
        String post = "GETACCEPTTIME=1&CPW=" + this.cpw + "&TIME=" + tm + "&HT=" + ht;
        mParam = 2;
        mTimeTask = new PostAPI(url, post);
        mTimeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }
    // area取得
    public void GetAreaList() {
        String url = "https://www.memberapp.example/member2/api_maguser.cgi";
        String tm = Globals.getNowDate();
        String ht = Globals.getHT(tm);
        // areabusy is raised after mParam is set and before the task is built, so the task
        // captures code 4 and CheckAreaList waits for it.
        String post = "GETAREALIST=1&TIME=" + tm + "&HT=" + ht;
        mParam = 4;
        areabusy = true;
        mAreaTask = new PostAPI(url, post);
        mAreaTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }
    /**
     * True once the area request finished; AREA holds the parsed names only if the reply parsed.
     */
    public boolean CheckAreaList() {
        return (!areabusy);
    }
    // 登録情報取得
    public void GetRegistInfo() {
        String url = "https://www.memberapp.example/member2/api_maguser.cgi";
        String tm = Globals.getNowDate();
        String ht = Globals.getHT(tm);
        // The reply is not inspected in case 5, which only resets mRegInfo to 0 and clears
        // reginfobusy.
        String post = "GETAREALIST=1&TIME=" + tm + "&HT=" + ht;
        mParam = 5;
        // Cleared here and again on reply, so CheckNoRegistMember is true both while waiting and
        // after a reply.
        mRegInfo = 0;
        reginfobusy = true;
        mReginfoTask = new PostAPI(url, post);
        mReginfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }
    public boolean CheckRegistInfo() {
        return (!reginfobusy);
    }
    public boolean CheckRegistEnable() {
        return true;
    }
    public boolean CheckMailMember() {
        // Values: 0 not registered, 1 or 4 application member, 2 mail member, 3 waiting, per the
        // field comment.
        return (mRegInfo == 2);
    }
    public boolean CheckWaitingMember() {
        return (mRegInfo == 3);
    }
    public boolean CheckApplicationMember() {
        return ((mRegInfo == 1) || (mRegInfo == 4));
    }
    public boolean CheckNoRegistMember() {
        return (mRegInfo == 0);
    }
    /**
     * The reply content is not read; case 6 sets mRegResult true whenever the reply arrives with
     * status 200.
     */
    public void RegistAppMember() {
        String url = "https://www.memberapp.example/member2/api_maguser.cgi";
        String tm = Globals.getNowDate();
        String ht = Globals.getHT(tm);
        String post = "GETAREALIST=1&TIME=" + tm + "&HT=" + ht;
        // mRegResult is cleared first so CheckRegistSuccess stays false if the request fails
        // before reaching case 6.
        mParam = 6;
        mRegResult = false;
        regbusy = true;
        mRegTask = new PostAPI(url, post);
        mRegTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }
    /**
     * Same flow as RegistAppMember under code 7; both share regbusy and mRegResult.
     */
    public void AddAppMember() {
        String url = "https://www.memberapp.example/member2/api_maguser.cgi";
        String tm = Globals.getNowDate();
        String ht = Globals.getHT(tm);
        String post = "GETAREALIST=1&TIME=" + tm + "&HT=" + ht;
        mParam = 7;
        mRegResult = false;
        regbusy = true;
        mRegTask = new PostAPI(url, post);
        mRegTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }
    /**
     * True once the code 6 or 7 request finished; then CheckRegistSuccess tells whether a 200
     * reply came back.
     */
    public boolean CheckRegist() {
        return (!regbusy);
    }


    // register
    public void registPhoneNumber(String phonenum) {
        // Written asynchronously with apply, but the in-memory preference value is updated at
        // once, so checkMemberRegist sees it right away.
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString("regist_phone", phonenum);
        editor.apply();
    }

    // unregister
    public void initPhoneNumber() {
        // Stores an empty string rather than removing the key; checkMemberRegist treats both the
        // same.
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString("regist_phone", "");
        editor.apply();
    }




    //===================================================================================
    // QUERY
    //-----------------------------------------------------------------------------------
    // URL connect (結果は常にtrue。応答なし・200以外・解析エラーでもBusyフラグを解除し、その失敗をmNoAnswerに残す)
    public boolean postAPI(String urlStr, String post, int func)
    {
        URL url;
        HttpURLConnection urlConnection = null;
        InputStream in;
        OutputStream os = null;

        // Cleared at the start so a stale failure from an earlier call with the same code doesn't
        // leak into this one.
        mNoAnswer[func] = false;
        try {
            url = new URL(urlStr);
            urlConnection = (HttpURLConnection)url.openConnection();
            urlConnection.setRequestMethod("POST");
            // Redirects are not followed, so a 3xx reply fails the 200 check below and ends as no
            // answer.
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.connect();
            // A write failure is only logged and reading continues; the response code then decides
            // whether the reply is used.
            try {
                os = urlConnection.getOutputStream();
                os.write(post.getBytes("UTF-8"));
                os.flush();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (os != null) {
                    os.close();
                }
            }
            // A non-200 return still runs the finally block, which sees the busy flag still set,
            // marks mNoAnswer and clears the flag.
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return true;
            // A missing Content-Type header makes the replace call throw, which the outer catch
            // absorbs, so the request ends as no answer.
            String contentType = urlConnection.getHeaderField("Content-Type");
            contentType = contentType.replace(" ", "");
            String[] fields = contentType.split(";");
            // Used when the header has no charset parameter; with "text/html; charset=UTF-8",
            // spaces are removed and the charset=UTF-8 part yields UTF-8.
            String charset = "Shift-JIS";
            for (String elm : fields) {
                if (elm.startsWith("charset=")) {
                    charset = elm.substring("charset=".length());
                    break;
                }
            }
            in = urlConnection.getInputStream();
            // Lines are joined without separators, so the JSON parse sees one continuous string.
            String result = readInputStream(in, charset);
            int len = result.length();
            // Drops the first and last character of the body: a reply of length 10 keeps
            // characters 1 through 8. A body under two characters throws, which the outer catch
            // turns into no answer.
            String json = result.substring(1, len - 1);
            JSONObject jObjRoot;
            JSONObject jObjRoot2;
            // Each case clears its busy flag only as its last step after parsing, so a
            // JSONException leaves the flag set and the finally block turns that into mNoAnswer
            // true.
            switch(func) {
                case 1:     // Apply Push shop_id
                {
                    try {
                        boolean fDiff = false;
                        // Current push settings: notifications default on, simple mode default
                        // off.
                        boolean notification_state = mPrefs.getBoolean("push_notification", true);
                        boolean simple_state = mPrefs.getBoolean("push_simple", false);
                        // The saved copies default to the negation of the current value, so on
                        // first run with nothing saved the comparison always differs and fDiff
                        // becomes true.
                        if (notification_state != mPrefs.getBoolean("shop_notif", !notification_state)) fDiff = true;
                        else if (simple_state != mPrefs.getBoolean("shop_simple", !simple_state)) fDiff = true;

                        jObjRoot = new JSONObject(json);
                        jObjRoot2 = jObjRoot.getJSONObject("favshopidlist");
                        // Subscriptions are rewritten only when a setting changed or the shop list
                        // differs from the last saved JSON text.
                        if ((jObjRoot2 != null) && (fDiff || (!(jObjRoot2.toString().equals(mPrefs.getString("shop_json", "")))))) {
                            if (jObjRoot2 != null) {
                                int field = 0;
                                String key = "";
                                Iterator<String> iter = jObjRoot2.keys();
                                while (iter.hasNext()) {
                                    key = iter.next();
                                    field = jObjRoot2.getInt(key);
                                    // A non-zero entry with notifications on keeps exactly one of
                                    // the two topics for that shop: simple mode off subscribes the
                                    // cm1s_ topic and drops cm1n_, simple mode on does the
                                    // reverse.
                                    if ((field != 0) && (notification_state)) {
                                        if (!simple_state) {
                                            FirebaseMessaging.getInstance().subscribeToTopic("cm1s_" + key);
                                            FirebaseMessaging.getInstance().unsubscribeFromTopic("cm1n_" + key);
                                        }
                                        else {
                                            FirebaseMessaging.getInstance().subscribeToTopic("cm1n_" + key);
                                            FirebaseMessaging.getInstance().unsubscribeFromTopic("cm1s_" + key);
                                        }
                                    }
                                    else {
                                        // A zero entry, or notifications turned off, drops both
                                        // topics for that shop.
                                        FirebaseMessaging.getInstance().unsubscribeFromTopic("cm1s_" + key);
                                        FirebaseMessaging.getInstance().unsubscribeFromTopic("cm1n_" + key);
                                    }
                                    Log.d("JSON", key + " = " + String.valueOf(field));
                                }
                            }
                        }
                        // The settings and the list JSON are saved together, and only when a
                        // setting changed.
                        if (fDiff) {
                            SharedPreferences.Editor editor = mPrefs.edit();
                            editor.putBoolean("shop_notif", notification_state);
                            editor.putBoolean("shop_simple", simple_state);
                            editor.putString("shop_json", jObjRoot2.toString());
                            editor.apply();
                        }
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
                case 2:     // PUSH時間帯設定
                {
                    JSONObject data;
                    try {
                        data = new JSONObject(json);
                        // Each field is read only when present and non-null, so absent fields keep
                        // their previous values.
                        if (!data.isNull("result"))
                            mResult = data.getInt("result");
                        if (!data.isNull("mask"))
                            mTimeMask = data.getInt("mask") ;
                        if (!data.isNull("desc"))
                            mTimeDesc = data.getString("desc") ;
                        if (!data.isNull("id"))
                        {
                            // The id updates the static mTimeID and is also persisted as
                            // recieve_time.
                            mTimeID = data.getInt("id") ;
                            SharedPreferences.Editor editor = mPrefs.edit();
                            editor.putInt("recieve_time", mTimeID);
                            editor.apply();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
                case 3:     // Get Point
                {
                    JSONObject data;
                    try {
                        // Same optional-field parsing as the login-bonus reply, filling mResult,
                        // mAddPoint, mContinue and mDetails.
                        data = new JSONObject(json);
                        if (!data.isNull("result"))
                            mResult = data.getInt("result");
                        if (!data.isNull("add_point"))
                            mAddPoint = data.getInt("add_point") ;
                        if (!data.isNull("continue"))
                            mContinue = data.getInt("continue") ;
                        if (!data.isNull("details"))
                            mDetails = data.getString("details") ;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
                case 4:     // Area list取得
                {
                    // { "arealist" : { "<id>" : { "name" : "..." }, ... } }
                    try {
                        // AREA is reset before parsing, so a failed parse leaves "{}" instead of a
                        // stale list.
                        AREA = "{}";
                        JSONObject area = new JSONObject(AREA);
                        jObjRoot2 = (new JSONObject(json)).getJSONObject("arealist");
                        if (jObjRoot2 != null) {
                            String key;
                            String name;
                            Iterator<String> iter = jObjRoot2.keys();
                            while (iter.hasNext()) {
                                key = iter.next();
                                name = jObjRoot2.getJSONObject(key).getString("name");
                                // Area names become keys with value 1:
                                // {"1":{"name":"A"},"2":{"name":"B"}} becomes {"A":1,"B":1}; two
                                // entries sharing a name collapse into one key.
                                area.put(name, 1);
                            }
                        }
                        AREA = area.toString();
                        areabusy = false;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
                case 5:     // Regist info取得
                {
                    // The reply body is not read here; any 200 reply resets the registration state
                    // to not registered.
                    mRegInfo = 0;
                    reginfobusy = false;
                }
                break;
                case 6:     // mail member
                case 7:     // appliccation member
                {
                    // Reaching this case needs only a 200 reply; the body is not inspected.
                    mRegResult = true;
                    regbusy = false;
                }
                break;
                case 10:                        // get_application_id
                {
                    try {
                        jObjRoot = new JSONObject(json);
                        // APPID is kept only in memory here; API_SetApplicationMemberRegist is
                        // what persists it.
                        if (!jObjRoot.isNull("APPID"))
                            mAppID = jObjRoot.getString("APPID");
                        mApidBusy = false;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
                case 11:	                // APPID or PHONE
                {                               // get_application_status
                    JSONObject data;
                    try {
                        data = new JSONObject(json);
                        if (!data.isNull("stat"))
                        {
                            if (mStatType == false) {
                                // The stat value goes to the PHONE or APPID status by mStatType;
                                // prof_set becomes true only when both 0x800 and 0x1000 are set,
                                // so 0x1808 qualifies and 0x0808 does not.
                                mAppStatPHONE = data.getInt("stat") ;
                                // check prof settings
                                if ((mAppStatPHONE & 0x1800) == 0x1800)
                                    prof_set = true;
                            }
                            else {
                                mAppStatAPPID = data.getInt("stat") ;
                                // check prof settings
                                if ((mAppStatAPPID & 0x1800) == 0x1800)
                                    prof_set = true;
                            }
                        }
                        // The hidden user id replaces the "HideUserID" default only when present
                        // in the reply.
                        if (!data.isNull("userid_hide"))
                            mUserHideID = data.getString("userid_hide") ;
                        mMstatBusy = false;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
                case 12:	                // PHONE (only)
                {                               // isusablephone
                    JSONObject data;
                    try {
                        data = new JSONObject(json);
                        // A result of 0 means the phone number is usable; any other value makes
                        // mUsable false, and a missing result leaves it unchanged.
                        if (!data.isNull("result"))
                            mUsable = (data.getInt("result") == 0)?true:false;
                        mUsablBusy = false;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
                case 13:	                // CPW
                {                               // get_member_info
                    JSONObject data;
                    try {
                        data = new JSONObject(json);
                        // Fields are read from the nested data object; a reply without it throws
                        // JSONException and the request ends as no answer.
                        JSONObject data2 = data.getJSONObject("data");
                        if (!data2.isNull("phone"))
                            mPremiumPhoneNum = data2.getString("phone");
                        if (!data2.isNull("userid"))
                            mUserID = data2.getString("userid");
                        if (!data2.isNull("group"))
                            mGroup = data2.getString("group");
                        mMinfoBusy = false;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
                case 14:	                // APPID/PHONE
                {                               // regist
                    try {
                        jObjRoot = new JSONObject(json);
                        // Shared with the update reply: result 0 sets mRegSuccess true; it was
                        // cleared before sending, so a missing result reads as failure.
                        if (!jObjRoot.isNull("result"))
                            mRegSuccess = (jObjRoot.getInt("result") == 0)?true:false;
                        mARegBusy = false;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
                case 15:	                // APPID/PHONE or CPW
                {                               // update
                    try {
                        jObjRoot = new JSONObject(json);
                        // Same rule as the regist reply, writing the same mRegSuccess field.
                        if (!jObjRoot.isNull("result"))
                            mRegSuccess = (jObjRoot.getInt("result") == 0)?true:false;
                        mAAddBusy = false;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
                case 16:	                // PHONE (only) (重複はエラーが返る)
                {                               // send_sms
                    JSONObject data;
                    try {
                        data = new JSONObject(json);
                        // debug_nosend appears only in replies to NOSEND=1 requests.
                        if (!data.isNull("debug_nosend"))
                        {
                            String tmp = data.getString("debug_nosend");
                            // Keeps everything after the first six characters: "abcdef1234" yields
                            // "1234". A value shorter than six throws outside the JSON handler, so
                            // the request ends as no answer.
                            mSMSCode = tmp.substring(6, tmp.length());
                        }
                        mSSMSBusy = false;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
                case 17:	                // APPID/PHONE (PHONE重複はエラーが返る)
                {                               // verify_sms
                    try {
                        jObjRoot = new JSONObject(json);
                        // Result 0 marks the SMS code as verified.
                        if (!jObjRoot.isNull("result"))
                            mSMSResult = (jObjRoot.getInt("result") == 0)?true:false;
                        mCSMSBusy = false;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
                case 18:	                // Login Bonus
                {
                    try {
                        jObjRoot = new JSONObject(json);
                        if (!jObjRoot.isNull("result"))
                            mResult = jObjRoot.getInt("result");
                        if (!jObjRoot.isNull("add_point"))
                            mAddPoint = jObjRoot.getInt("add_point") ;
                        if (!jObjRoot.isNull("continue"))
                            mContinue = jObjRoot.getInt("continue") ;
                        if (!jObjRoot.isNull("details"))
                            mDetails = jObjRoot.getString("details") ;
                        // Saving the day here, after a parsed reply, is what limits
                        // API_AddLoginBonus to one successful send per day.
                        updateLastLoginDay();
                        mLBnsBusy = false;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
                case 19:		        // CPW
                {                               // login
                    try {
                        jObjRoot = new JSONObject(json);
                        // The returned CPW replaces the session credential used by later requests;
                        // without it cpw keeps its old value.
                        if (!jObjRoot.isNull("CPW"))
                            this.cpw = jObjRoot.getString("CPW");
                        mLoginBusy = false;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
                case 20:	                // change_password
                {
                    try {
                        jObjRoot = new JSONObject(json);
                        // Result 0 means the password change succeeded.
                        if (!jObjRoot.isNull("result"))
                            mPWChgSuccess = (jObjRoot.getInt("result") == 0)?true:false;
                        mPWChgBusy = false;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
                case 21:	                // USERID (only)
                {                               // isusableuserid
                    try {
                        jObjRoot = new JSONObject(json);
                        // Result 0 means the user id is free.
                        if (!jObjRoot.isNull("result"))
                            mUsableUserID = (jObjRoot.getInt("result") == 0)?true:false;
                        mUsaIDBusy = false;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
                case 22:	                // notification count
                {
                    try {
                        jObjRoot = new JSONObject(json);
                        if (!jObjRoot.isNull("pushcnt"))
                        {
                            // The unread count is stored under badge.
                            int last = jObjRoot.getInt("pushcnt") ;
                            SharedPreferences.Editor editor = mPrefs.edit();
                            editor.putInt("badge", last);
                            editor.apply();
                        }
                        mGetNBusy = false;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
                default:
                    break;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Disconnect comes first; the busy-flag bookkeeping below runs on every exit path,
            // including the non-200 return and caught exceptions.
            if (urlConnection != null) urlConnection.disconnect();
            // A busy flag still true here means its case never finished, so it is copied into
            // mNoAnswer as a failure before being cleared; codes 1, 2 and 3 have no flag and leave
            // mNoAnswer false.
            switch (func) {
                case 4: mNoAnswer[func] = areabusy; areabusy = false; break;
                case 5: mNoAnswer[func] = reginfobusy; reginfobusy = false; break;
                case 6:
                case 7: mNoAnswer[func] = regbusy; regbusy = false; break;
                case 10: mNoAnswer[func] = mApidBusy; mApidBusy = false; break;
                case 11: mNoAnswer[func] = mMstatBusy; mMstatBusy = false; break;
                case 12: mNoAnswer[func] = mUsablBusy; mUsablBusy = false; break;
                case 13: mNoAnswer[func] = mMinfoBusy; mMinfoBusy = false; break;
                case 14: mNoAnswer[func] = mARegBusy; mARegBusy = false; break;
                case 15: mNoAnswer[func] = mAAddBusy; mAAddBusy = false; break;
                case 16: mNoAnswer[func] = mSSMSBusy; mSSMSBusy = false; break;
                case 17: mNoAnswer[func] = mCSMSBusy; mCSMSBusy = false; break;
                case 18: mNoAnswer[func] = mLBnsBusy; mLBnsBusy = false; break;
                case 19: mNoAnswer[func] = mLoginBusy; mLoginBusy = false; break;
                case 20: mNoAnswer[func] = mPWChgBusy; mPWChgBusy = false; break;
                case 21: mNoAnswer[func] = mUsaIDBusy; mUsaIDBusy = false; break;
                case 22: mNoAnswer[func] = mGetNBusy; mGetNBusy = false; break;
                default: break;
            }
        }
        // The return value is true on every path that returns, so it can't signal failure; callers
        // use mNoAnswer and the result fields instead.
        return true;
    }

    public String readInputStream(InputStream in, String charset)
            throws IOException, UnsupportedEncodingException {

        StringBuffer sb = new StringBuffer();
        // The charset name comes from the response header; an unknown name throws, which postAPI's
        // outer catch turns into no answer.
        BufferedReader br = new BufferedReader(new InputStreamReader(in, charset));
        String st;
        // readLine strips line terminators, so multi-line bodies are concatenated.
        while ((st = br.readLine()) != null) {
            sb.append(st);
        }
        try {
            // Closing the input stream also ends the reader's source; a close failure is only
            // logged.
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    // Post Task
    public class PostAPI extends AsyncTask<Void, Void, Boolean> {

        /**
         * The request URL, body and code are fixed at construction so the background run does not
         * depend on later changes to mParam.
         */
        private final String mUrl;
        private final String mPost;
        private final int mFunc;

        PostAPI(String url, String post) {
            mUrl = url;
            mPost = post;
            // Copies the shared mParam at construction; request methods set mParam first so the
            // task carries their own code.
            mFunc = mParam;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // All parsing and busy-flag updates happen inside postAPI on the pool thread, before
            // onPostExecute runs.
            return postAPI(mUrl, mPost, mFunc);
        }

        @Override
        protected void onPostExecute(final Boolean func) {
            // Runs on the main thread after postAPI returns and only drops the reference field for
            // this request code; the result fields were already set.
            switch(mFunc) {
                case 1:     // Apply Push shop_id
                {
                    mPushTask = null;
                }
                break;
                case 2:     // PUSH時間帯設定
                {
                    mTimeTask = null;
                }
                break;
                case 3:     // Get Point
                {
                    mPointTask = null;
                }
                break;
                case 4:     // Area取得
                {
                    mAreaTask = null;
                }
                break;
                case 5:     // REGInfo取得
                {
                    mReginfoTask = null;
                }
                break;
                case 6:     // mail member
                case 7:     // appliccation member
                {
                    mRegTask = null;
                }
                break;
                case 10:	// get_application_id
                {
                    mApidTask = null;
                }
                break;
                case 11:	// APPID or PHONE
                {           // get_application_status
                    mMstatTask = null;
                }
                break;
                case 12:	// PHONE (only)
                {           // isusablephone
                    mUsablTask = null;
                }
                break;
                case 13:	// CPW
                {           // get_member_info
                    mMinfoTask = null;
                }
                break;
                case 14:	// APPID/PHONE
                {           // regist
                    mARegTask = null;
                }
                break;
                case 15:	// APPID/PHONE
                {           // update
                    mAAddTask = null;
                }
                break;
                case 16:	// PHONE (only) (重複はエラーが返る)
                {           // send_sms
                    mSSMSTask = null;
                }
                break;
                case 17:	// APPID/PHONE (PHONE重複はエラーが返る)
                {           // verify_sms
                    mCSMSTask = null;
                }
                break;
                case 18:	// LOGIN_BONUS
                {
                    mLBnsTask = null;
                }
                break;
                case 19:	// login
                {
                    mLoginTask = null;
                }
                break;
                case 20:
                {
                    mPWChgTask = null;
                }
                break;
                case 22:
                {
                    mGetNTask = null;
                }
                break;
                default:
                    break;
            }
        }

        @Override
        protected void onCancelled() {
            // Clears the same reference as onPostExecute when the task is cancelled.
            switch(mFunc) {
                case 1:     // Apply Push shop_id
                {
                    mPushTask = null;
                }
                break;
                case 2:     // PUSH時間帯設定
                {
                    mTimeTask = null;
                }
                break;
                case 3:     // Get Point
                {
                    mPointTask = null;
                }
                break;
                case 4:     // Area取得
                {
                    mAreaTask = null;
                }
                break;
                case 5:     // REGInfo取得
                {
                    mReginfoTask = null;
                }
                break;
                case 6:     // mail member
                case 7:     // appliccation member
                {
                    mRegTask = null;
                }
                break;
                case 10:	// get_application_id
                {
                    mApidTask = null;
                }
                break;
                case 11:	// APPID or PHONE
                {           // get_application_status
                    mMstatTask = null;
                }
                break;
                case 12:	// PHONE (only)
                {           // isusablephone
                    mUsablTask = null;
                }
                break;
                case 13:	// CPW
                {           // get_member_info
                    mMinfoTask = null;
                }
                break;
                case 14:	// APPID/PHONE
                {           // regist
                    mARegTask = null;
                }
                break;
                case 15:	// APPID/PHONE
                {           // update
                    mAAddTask = null;
                }
                break;
                case 16:	// PHONE (only) (重複はエラーが返る)
                {           // send_sms
                    mSSMSTask = null;
                }
                break;
                case 17:	// APPID/PHONE (PHONE重複はエラーが返る)
                {           // verify_sms
                    mCSMSTask = null;
                }
                break;
                case 18:	// LOGIN_BONUS
                {
                    mLBnsTask = null;
                }
                break;
                case 19:	// login
                {
                    mLoginTask = null;
                }
                break;
                case 20:
                {
                    mPWChgTask = null;
                }
                break;
                case 22:
                {
                    mGetNTask = null;
                }
                break;
                default:
                    break;
            }
        }
    }

    /**
     * Filled from the push-time reply (mask, desc) and from the login-bonus reply (continue,
     * details).
     */
    private int mTimeMask;
    private String mTimeDesc;
    private int mContinue;
    private String mDetails;
}
