/*
 * Shows a preference fragment full screen and snapshots the two push-notification settings when
 * created. On any options-menu selection it rereads them and calls SetPushNotificationShopList
 * once for each setting that differs from its snapshot.
 */
package net.fentetec.memberapp;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.WindowManager;

public class SettingsActivity extends AppCompatActivity {
    //マグジャン情報を変更があったら変更ボタンを押したとき
    private boolean notif;//通知のON OFF
    private boolean simple;//マグジャンを通知するか

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Activityのステータスバーを非表示にするメソッドです。
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        FragmentTransaction fragmentTransaction;
        FragmentManager fragmentManager = getFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        // The preference fragment replaces the window's content root, so no layout file is
        // inflated.
        fragmentTransaction.replace(android.R.id.content, new SettingsPreferenceFragment());
        fragmentTransaction.commit();

        //マグジャン情報を変更があったら変更ボタンを押したとき
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // These defaults match the ones read in onOptionsItemSelected, so an unset key compares
        // equal and triggers no update.
        notif = prefs.getBoolean("push_notification", true);
        simple = prefs.getBoolean("push_simple", false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //マグジャン情報を変更があったら変更ボタンを押したとき
        //変更があれば更新する
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean notifAfer = prefs.getBoolean("push_notification", true);
        // The snapshots are never refreshed, so each later menu selection repeats the call while a
        // value still differs, and a change to both settings calls it twice.
        if (notif != notifAfer) {
            Globals globals = (Globals) getApplication();
            globals.SetPushNotificationShopList();
        }
        boolean simpleAfer = prefs.getBoolean("push_simple", false);
        if (simple != simpleAfer) {
            Globals globals = (Globals) getApplication();
            globals.SetPushNotificationShopList();
        }

        // Delegating lets the superclass still handle the selected item.
        return super.onOptionsItemSelected(item);
    }
}
