package net.fentetec.memberapp;

import static net.fentetec.memberapp.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;

import memberserver.MemberServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Login with an existing ID, and Startup2Activity with its buttons. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() throws Exception {
        // Each test starts from the server's seed data.
        server();
    }

    @Test
    public void existingIdLogsIn() throws Exception {
        // No SIM but phone permission, so the launcher sends the app to StartupActivity.
        device(null, true);
        StartupActivity startup = launch();
        click(startup, R.id.startup_login_button);
        LoginActivity login = follow(startup);

        // With both fields empty only the ID error appears, then the password error once an ID is
        // typed.
        click(login, R.id.login_button);
        assertEquals(string(R.string.error_field_required), error(login, R.id.login_id_inp));
        type(login, R.id.login_id_inp, "hanako");
        click(login, R.id.login_button);
        assertEquals(string(R.string.error_field_required), error(login, R.id.login_password_inp));
        type(login, R.id.login_password_inp, "wrong");
        click(login, R.id.login_button);
        // A wrong password shows the alert and opens nothing.
        assertEquals(string(R.string.login_err_message), shadowOf(alert()).getMessage());
        assertNull(next(login));

        // Characters that need escaping in a form body must still reach the server as typed.
        type(login, R.id.login_password_inp, "flo&wer+8%"); // sent as typed
        click(login, R.id.login_button);
        assertEquals(2, globals().mNaviLogin);
        // A successful login leaves CPW and APPID in the preferences, APPID equal to the ID in
        // Globals.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).getString("CPW", "").isEmpty());
        String appid = globals().API_GetApplicationID();
        assertEquals(appid, PreferenceManager.getDefaultSharedPreferences(app()).getString("APPID", ""));
        NaviActivity navi = follow(login);
        waitFor(() -> NaviTest.loaded(navi) != null);
        // The member area URL carries the session key from this login.
        assertEquals("https://portal.example/member/?APP=1&CPW=" + globals().cpw, NaviTest.loaded(navi));

        // a later start logs in by the stored application ID
        globals().cpw = "";
        NaviActivity again = launch();
        assertEquals(appid, globals().API_GetApplicationID());
        waitFor(() -> NaviTest.loaded(again) != null);
        assertEquals("https://portal.example/member/?APP=1&CPW=" + globals().cpw, NaviTest.loaded(again));
    }

    @Test
    public void noAnswerRefusesLogin() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        // With the server down both a direct login and the button must end refused.
        MemberServer.stop();
        try {
            assertTrue(login("taro", "pass123").cpw.isEmpty()); // answered at once, not waited for
            type(login, R.id.login_id_inp, "taro");
            type(login, R.id.login_password_inp, "pass123");
            click(login, R.id.login_button);
            assertEquals(string(R.string.login_err_message), shadowOf(alert()).getMessage());
            assertNull(next(login));
        } finally {
            // Restarted even after a failed assertion, so later tests find the server running.
            MemberServer.start();
        }
    }

    @Test
    public void startup2WithoutNumberStartsOver() throws Exception {
        // With no number known, Startup2Activity shows a dialog whose OK goes back to
        // MainActivity.
        globals().mPhoneNum = null;
        Startup2Activity s2 = start(Startup2Activity.class);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(MainActivity.class.getName(), next(s2).getComponent().getClassName());
    }

    @Test
    public void startup2ShowsTypedNumberAndLeads() throws Exception {
        // A typed number shows as mPhoneDispNumi.
        globals().mInputNum = true;
        globals().mPhoneDispNumi = "090-1234-5678";
        Startup2Activity s2 = start(Startup2Activity.class);
        assertEquals("090-1234-5678", text(s2, R.id.startup_number_mes));

        click(s2, R.id.startup_shop_button);
        Intent shop = next(s2);
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        assertEquals("http://www.shop.example/?DOC=group", shop.getDataString());
        click(s2, R.id.startup_login_button);
        assertEquals(LoginActivity.class.getName(), next(s2).getComponent().getClassName());

        // A fresh Startup2Activity checks the third button on its own.
        s2 = Robolectric.buildActivity(Startup2Activity.class).setup().get();
        click(s2, R.id.startup_another_button);
        assertEquals(StartupActivity.class.getName(), next(s2).getComponent().getClassName());
    }
}
