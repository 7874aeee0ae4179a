/*
 * Drives a logged-in member's settings, passcode and ID/password screens under Robolectric, then
 * checks the push-topic subscriptions, preferences and next activities that result. setUp starts
 * the server through AppDriver, takes the default shared preferences and empties the
 * FirebaseMessaging topic set, so each test's topic assertions see only subscriptions made during
 * that test. topics() compares the subscriptions as sets. The shop-list rules are exercised by
 * posting the favourite-shop-list request directly, while the other tests walk the real screens
 * from the member area that NaviTest.enter opens.
 */
package net.fentetec.memberapp;

import static net.fentetec.memberapp.AppDriver.*;
import static net.fentetec.memberapp.NaviTest.enter;
import static net.fentetec.memberapp.NaviTest.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** Settings and push topics, passcode, ID and password change. */
@RunWith(RobolectricTestRunner.class)
public class MemberSettingsTest {

    /**
     * Default shared preferences of the app: the settings and passcode screens write here, and the
     * tests seed values here to steer the topic rules.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server();
        prefs = PreferenceManager.getDefaultSharedPreferences(app());
        // FirebaseMessaging.getInstance() hands back a shared instance, so topics left by an
        // earlier test would otherwise satisfy or break topics() here.
        FirebaseMessaging.getInstance().getTopics().clear();
    }

    /**
     * True when the current subscriptions equal the given names as sets, so order and repeats are
     * ignored: topics("a", "a") matches a single subscription "a". With no arguments it is true
     * only when nothing is subscribed. It serves both as a waitFor condition and in plain
     * assertions.
     */
    private static boolean topics(String... expected) {
        return new TreeSet<>(Arrays.asList(expected)).equals(new TreeSet<>(FirebaseMessaging.getInstance().getTopics()));
    }

    @Test
    public void settingsChangeReappliesPushTopics() throws Exception {
        // The subscriptions made on entry arrive asynchronously, so the next line polls with
        // waitFor instead of asserting at once.
        NaviActivity navi = enter();
        waitFor(() -> topics("cm1s_101", "cm1s_103")); // settings never opened; taro's shops 101 and 103 notify, 102 not

        navi.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        SettingsActivity settings = follow(navi);
        // The preference fragment is the activity's content, so it is found by
        // android.R.id.content rather than by a tag.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        CheckBoxPreference notification = (CheckBoxPreference) fragment.findPreference("push_notification");
        // Defaults before any change are notification on and simple off, which is why the topics
        // seen above carry the cm1s_ prefix.
        assertTrue(notification.isChecked());
        assertFalse(((CheckBoxPreference) fragment.findPreference("push_simple")).isChecked());
        // With notification unchecked, leaving the screen must remove every topic, as the wait
        // below shows.
        notification.setChecked(false);

        // Up, which the manifest's parent activity gives
        assertTrue(settings.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home)));
        waitFor(() -> topics());
    }

    /** The shop-list answer: topics per notification, simple and each shop's own setting. */
    @Test
    public void shopListTopicRules() throws Exception {
        // The returned Globals carries the session key cpw that shopList puts into the signed
        // request.
        Globals g = login("taro", "pass123");

        // commit() writes synchronously, so both values are in place before the request reads
        // them.
        prefs.edit().putBoolean("push_notification", true).putBoolean("push_simple", false).commit();
        shopList(g);
        assertTrue(topics("cm1s_101", "cm1s_103"));

        prefs.edit().putBoolean("push_simple", true).commit();
        shopList(g);
        // Turning simple on swaps the prefix: cm1s_101 and cm1s_103 become cm1n_101 and cm1n_103,
        // and the old names are gone.
        assertTrue(topics("cm1n_101", "cm1n_103"));

        // settings and list as last applied: nothing is applied again
        FirebaseMessaging.getInstance().subscribeToTopic("cm1s_102");
        shopList(g);
        // The hand-added cm1s_102 survives, which it would not if the topics had been rebuilt from
        // the list.
        assertTrue(topics("cm1n_101", "cm1n_103", "cm1s_102"));

        prefs.edit().putBoolean("push_notification", false).commit();
        shopList(g);
        // With notification off the set ends empty, and the hand-added topic is removed along with
        // the rest.
        assertTrue(topics());
    }

    /**
     * Sends the favourite-shop-list request the way the app does. TIME and HT must both come from
     * the same tm value, because HT is computed from that exact timestamp string.
     */
    private static void shopList(Globals g) {
        String tm = Globals.getNowDate();
        g.postAPI("https://www.memberapp.example/member2/api_maguser.cgi",
                "GETFAVSHOPIDLIST=2&CPW=" + g.cpw + "&TIME=" + tm + "&HT=" + Globals.getHT(tm) + "&APPID=" + g.API_GetApplicationID(), 1);
    }

    @Test
    public void passcodeLocksTheMemberArea() throws Exception {
        NaviActivity navi = enter();
        select(navi, R.id.nav_passcode);
        PasscodeSetActivity set = follow(navi);
        // An empty entry is refused with the required-field error, and nothing is stored yet.
        click(set, R.id.passcode_button);
        assertEquals(string(R.string.error_field_required), error(set, R.id.passcode_inp));
        type(set, R.id.passcode_inp, "1234");
        click(set, R.id.passcode_button);
        // A four-digit code is accepted: passcode_lock is written true and the screen moves on to
        // NaviActivity.
        assertTrue(prefs.getBoolean("passcode_lock", false));
        assertEquals(NaviActivity.class.getName(), next(set).getComponent().getClassName());

        // With the lock set, a new launch finishes the member area and hands over to the passcode
        // input screen.
        NaviActivity again = launch();
        waitFor(again::isFinishing);
        PasscodeInputActivity input = follow(again);
        type(input, R.id.passcode_inp, "9999");
        click(input, R.id.passcode_button);
        // A wrong code shows passcode_err and stays on the input screen; the right code then goes
        // through to NaviActivity.
        assertEquals(string(R.string.passcode_err), error(input, R.id.passcode_inp));
        type(input, R.id.passcode_inp, "1234");
        click(input, R.id.passcode_button);
        assertEquals(NaviActivity.class.getName(), next(input).getComponent().getClassName());

        set = start(PasscodeSetActivity.class);
        click(set, R.id.passcode_off_button);
        // The default of true makes this pass only if the key was actually written as false, not
        // merely left absent.
        assertFalse(prefs.getBoolean("passcode_lock", true));
    }

    /**
     * Types all three fields and presses change. Empty strings are typed too, so each call
     * overwrites whatever the previous call left in the fields.
     */
    private static void change(PasswordActivity pa, String id, String ps1, String ps2) {
        type(pa, R.id.password_newid_inp, id);
        type(pa, R.id.password_newpass_inp, ps1);
        type(pa, R.id.password_newpass2_inp, ps2);
        click(pa, R.id.password_change_button);
    }

    @Test
    public void passwordChecksComeInOrder() throws Exception {
        NaviActivity navi = enter();
        select(navi, R.id.nav_password);
        PasswordActivity pa = follow(navi);
        assertEquals("taro", text(pa, R.id.password_nowid_mes));

        change(pa, "", "", "");
        assertEquals(string(R.string.error_field_required), error(pa, R.id.password_newid_inp));
        // "ab" passes the required check but, once both passwords are filled, is refused as an
        // invalid ID two cases later.
        change(pa, "ab", "", "");
        assertEquals(string(R.string.error_field_required), error(pa, R.id.password_newpass_inp));
        change(pa, "ab", "abc", "");
        assertEquals(string(R.string.error_field_required), error(pa, R.id.password_newpass2_inp));
        change(pa, "ab", "x", "y");
        assertEquals(string(R.string.error_invalid_email), error(pa, R.id.password_newid_inp));
        change(pa, "taro2", "ab", "xy");
        assertEquals(string(R.string.error_invalid_password), error(pa, R.id.password_newpass_inp));
        // A 33-character password is refused with a different length error than the two-character
        // one.
        String long33 = "abcdefghijabcdefghijabcdefghijabc";
        change(pa, "taro2", long33, long33);
        assertEquals(string(R.string.error_invalid_password2), error(pa, R.id.password_newpass_inp));
        change(pa, "taro2", "newpass", "newpasz");
        assertEquals(string(R.string.error_invalid_password3), error(pa, R.id.password_newpass2_inp));
        // After every refusal no activity has been started.
        assertEquals(null, next(pa));
    }

    @Test
    public void passwordChangeTakesNewIdOrIsRefused() throws Exception {
        NaviActivity navi = enter();
        select(navi, R.id.nav_password);
        PasswordActivity pa = follow(navi);

        change(pa, "hanako", "newpass", "newpass"); // another member's ID
        // The server refuses an ID held by another member, and an alert shows
        // password_err_message.
        assertEquals(string(R.string.password_err_message), shadowOf(alert()).getMessage());

        change(pa, "taro2", "newpass", "newpass");
        assertEquals("taro2", globals().mUserID);
        assertEquals(string(R.string.password_changed), ShadowToast.getTextOfLatestToast());
        assertEquals(NaviActivity.class.getName(), next(pa).getComponent().getClassName());
        // Logging in with the new ID and password yields a non-empty session key, which shows the
        // server stored both.
        assertFalse(login("taro2", "newpass").cpw.isEmpty());
    }
}
