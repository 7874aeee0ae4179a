/*
 * Shows a phone number held by the shared application object and offers three buttons: register
 * another number, go to login, or open a shop web page. If that object holds no phone number,
 * onCreate shows a dialog that cannot be cancelled, whose OK button sends the user to
 * MainActivity. In that case onCreate returns before any view or listener is set up. A flag on the
 * same object decides which of two number pairs is shown. Both navigation buttons set
 * globals.mPrev to 2 and finish this screen.
 */
package net.fentetec.memberapp;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class Startup2Activity extends AppCompatActivity {

    public Globals globals;
    /**
     * Dialog shown when the application object has no phone number; its OK handler calls
     * getActivity(), so it needs to be attached to the hosting activity.
     */
    public static class RestartRegistrationDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("会員登録処理をやり直します");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    startActivity(intent);
                    getActivity().finish();
                }
            });
            // With cancelling off, back or an outside tap cannot dismiss the dialog, so OK is the
            // only way out and it always leaves this screen.
            setCancelable(false);
            return builder.create();
        }
    }

    private String mPhoneNum;  // 電話番号（数字だけ）
    private String mPhoneDispNum;  // 電話番号（ダッシュ付き）
    /**
     * Click guard shared by all three buttons; a click that arrives while it is true returns at
     * once.
     */
    private boolean mRep = false;

    private TextView mPhoneNumView;
    private Button mAnotherButton;
    private Button mLoginButton;
    private Button mShopButton;

    private SharedPreferences mPrefs;
    private SharedPreferences.Editor mEditor;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup2);

        // シェアド・プリファレンス用
        globals = (Globals) getApplication();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);  // デフォルトの保存
        mEditor = mPrefs.edit();

        // 電話番号（ダッシュなし）を確認
        if ( globals.mPhoneNum == null ) {
            // エラーメッセージ―表示して再度、会員登録
            RestartRegistrationDialogFragment restartDialog = new RestartRegistrationDialogFragment();
            // Returning here leaves every view field and listener unset, so nothing after this
            // point may be reached without a number.
            restartDialog.show(getFragmentManager(),"");
            // エラーで会員登録をやり直す
            return;
        }

        // When mInputNum is true, the alternate pair (mPhoneNumi / mPhoneDispNumi) is used instead
        // of mPhoneNum / mPhoneDispNum.
        if (globals.mInputNum) {
            mPhoneNum = globals.mPhoneNumi;
            mPhoneDispNum = globals.mPhoneDispNumi;
        } else {
            mPhoneNum = globals.mPhoneNum;
            mPhoneDispNum = globals.mPhoneDispNum;
        }

        mPhoneNumView = this.findViewById(R.id.startup_number_mes);
        mAnotherButton = this.findViewById(R.id.startup_another_button);
        mLoginButton = this.findViewById(R.id.startup_login_button);
        mShopButton = this.findViewById(R.id.startup_shop_button);

        // Only the dashed form is shown; mPhoneNum keeps the digits-only form.
        mPhoneNumView.setText(mPhoneDispNum);

        mAnotherButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( mRep ) return;
                mRep = true;
                // 別の番号で登録
                globals.mPrev = 2;
                Intent intent = new Intent(Startup2Activity.this, StartupActivity.class);
                startActivity(intent);
                finish(); // この画面を終了
                mRep = false;
                }
            });
        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( mRep ) return;
                mRep = true;
                // 既にログインしている会員
                globals.mPrev = 2;
                // ログイン画面へ
                Intent intent = new Intent(Startup2Activity.this, LoginActivity.class);
                startActivity(intent);
                finish(); // この画面を終了
                mRep = false;
                }
            });
        mShopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the other two buttons, this one does not finish the activity, so the user
                // comes back here from the browser.
                if ( mRep ) return;
                mRep = true;
                // ホームページに飛ぶ
                Uri uri = Uri.parse("http://www.shop.example/?DOC=group");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                mRep = false;
                }
            });
    }
}
