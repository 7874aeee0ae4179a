/*
 * Walks StartupActivity, SMSActivity, CertificationActivity and PermissionActivity through the
 * registration routes that MemberServer chooses per phone number. These are: a detected number, a
 * typed number confirmed by SMS code, an existing member taken over by mail, a number forced
 * through a reset, an unusable number, a code still pending at the next start, and the storage and
 * phone-state permissions. device() sets the detected number (null for none) and, as the last test
 * shows, whether phone-state permission is held. Successful routes end in acknowledgeRegistration,
 * which checks the stored application ID and session key and that NaviActivity follows.
 */
package net.fentetec.memberapp;

import static net.fentetec.memberapp.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import memberserver.MemberServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Registration by a detected or typed number and by SMS code, through the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server();
        prefs = PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** The "registered" dialog, acknowledged: the application ID is stored and the member area opens. */
    private void acknowledgeRegistration(StartupActivity startup) throws Exception {
        AlertDialog done = alert();
        assertEquals(string(R.string.dialog_message), shadowOf(done).getMessage());
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The stored APPID must match the in-memory ID, and a non-empty CPW shows a login has
        // completed.
        assertEquals(globals().API_GetApplicationID(), prefs.getString("APPID", ""));
        assertFalse(prefs.getString("CPW", "").isEmpty());
        assertEquals(NaviActivity.class.getName(), next(startup).getComponent().getClassName());
    }

    @Test
    public void detectedUsableNumberRegisters() throws Exception {
        device("09012345678", true);
        StartupActivity startup = launch();
        assertEquals("090-1234-5678", text(startup, R.id.startup_number_mes));
        // An application ID is created at launch, before any registration button is pressed.
        assertFalse(globals().API_GetApplicationID().isEmpty());

        // another number typed, then Back and Back2: the detected number is the one registered
        click(startup, R.id.startup_another_button);
        type(startup, R.id.startup_number_inp, "09055556666");
        click(startup, R.id.startup_decide_button);
        click(startup, R.id.startup_back_button);
        click(startup, R.id.startup_back2_button);
        assertEquals("090-1234-5678", text(startup, R.id.startup_number_mes));

        click(startup, R.id.startup_regist_button);
        acknowledgeRegistration(startup);
        assertNotNull(MemberServer.memberByPhone("09012345678"));
        // Only the detected number gets a member; the number typed and abandoned does not.
        assertNull(MemberServer.memberByPhone("09055556666"));

        // installed again on the same phone: the application bound to the number logs straight in
        String appid = globals().API_GetApplicationID();
        // Clearing the preferences and mAppID makes the app look freshly installed; the next
        // launch goes straight to the registered dialog and reuses the earlier ID.
        prefs.edit().clear().commit();
        globals().mAppID = "";
        startup = launch();
        acknowledgeRegistration(startup);
        assertEquals(appid, globals().API_GetApplicationID());
    }

    @Test
    public void detectedNumberOfMemberWithIdTakesItOverByMail() throws Exception {
        device("09011112222", true);
        StartupActivity startup = launch();
        click(startup, R.id.startup_regist_button);
        assertTrue(shown(startup, R.id.startup_mailstart_button));
        // The member's existing ID is shown masked, with only its first two characters visible.
        assertEquals("ID : ta**", text(startup, R.id.startup_hideid_mes));

        click(startup, R.id.startup_mailstart_button);
        acknowledgeRegistration(startup);
    }

    @Test
    public void detectedNumberMarkedForResetIsForced() throws Exception {
        device("07077778888", true);
        StartupActivity startup = launch();
        click(startup, R.id.startup_regist_button);
        assertTrue(shown(startup, R.id.startup_forcestart_button));
        // A number marked for reset offers forced start and not the mail route.
        assertFalse(shown(startup, R.id.startup_mailstart_button));

        click(startup, R.id.startup_forcestart_button);
        acknowledgeRegistration(startup);
    }

    @Test
    public void detectedNumberHeldWithoutIdIsNotUsable() throws Exception {
        device("08099990000", true);
        StartupActivity startup = launch();
        click(startup, R.id.startup_regist_button);
        assertTrue(shown(startup, R.id.startup_expl4_mes));
        // A number held without an ID shows the explanation and hides the register button.
        assertFalse(shown(startup, R.id.startup_regist_button));

        // the shop page goes to the browser, and this screen stays
        click(startup, R.id.startup_shop_button);
        Intent shop = next(startup);
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        assertEquals("http://www.shop-site.example/?DOC=group", shop.getDataString());
        // Opening the shop page in the browser does not finish the startup screen.
        assertFalse(startup.isFinishing());
    }

    @Test
    public void refusedRegistrationShowsError() throws Exception {
        device("09012345678", true);
        StartupActivity startup = launch();
        MemberServer.reset(); // the server no longer knows this application ID
        click(startup, R.id.startup_regist_button);
        assertEquals(string(R.string.startup_reg_err), shadowOf(alert()).getMessage());
        // After the refusal no next activity is started.
        assertNull(next(startup));
    }

    /** No number: the manual path up to the SMS screen; returns the StartupActivity. */
    private StartupActivity typeNumber(String number) throws Exception {
        device(null, true);
        StartupActivity startup = launch();
        // With no detected number the info message is shown, yet an application ID is still
        // created.
        assertTrue(shown(startup, R.id.startup_numinfo4_mes));
        assertFalse(globals().API_GetApplicationID().isEmpty());
        click(startup, R.id.startup_next_button);
        type(startup, R.id.startup_number_inp, number);
        click(startup, R.id.startup_decide_button);
        return startup;
    }

    @Test
    public void typedNumberIsChecked() throws Exception {
        StartupActivity startup = typeNumber("");
        assertEquals(string(R.string.startup_err_noinput), error(startup, R.id.startup_number_inp));
        type(startup, R.id.startup_number_inp, "0612345678");
        click(startup, R.id.startup_decide_button);
        // A ten-digit number starting 06 is refused with the phone error, while the eleven-digit
        // numbers used elsewhere pass.
        assertEquals(string(R.string.startup_err_phone), error(startup, R.id.startup_number_inp));

        type(startup, R.id.startup_number_inp, "08099990000");
        click(startup, R.id.startup_decide_button);
        // A valid but held number goes to the unusable screen and is shown hyphenated.
        assertTrue(shown(startup, R.id.startup_expl4_mes));
        assertEquals("080-9999-0000", text(startup, R.id.startup_number_mes));
    }

    @Test
    public void backReturnsToTheScreenBefore() throws Exception {
        StartupActivity startup = typeNumber("09012345678");
        assertTrue(shown(startup, R.id.startup_regist2_button));
        click(startup, R.id.startup_back_button);
        // Back returns from the SMS offer to the number field, and Back2 returns to the
        // next-button screen.
        assertTrue(shown(startup, R.id.startup_number_inp));
        click(startup, R.id.startup_back2_button);
        assertTrue(shown(startup, R.id.startup_next_button));
    }

    @Test
    public void typedNumberRegistersBySmsCode() throws Exception {
        StartupActivity startup = typeNumber("09012345678");
        assertEquals("090-1234-5678", text(startup, R.id.startup_number_mes));
        click(startup, R.id.startup_regist2_button);

        SMSActivity sms = follow(startup);
        // While the code is awaited, the number and application ID are kept under CONFIRM and
        // CONFIRMID.
        assertEquals("09012345678", prefs.getString("CONFIRM", ""));
        assertEquals(globals().API_GetApplicationID(), prefs.getString("CONFIRMID", ""));
        click(sms, R.id.sms_confirm_button);
        assertEquals(string(R.string.error_field_required), error(sms, R.id.sms_code_inp));
        String code = MemberServer.sentCode("09012345678");
        // The wrong code is picked to differ from the one sent, so the rejection is certain.
        type(sms, R.id.sms_code_inp, code.equals("000000") ? "111111" : "000000");
        click(sms, R.id.sms_confirm_button);
        assertEquals(string(R.string.sms_err_code), error(sms, R.id.sms_code_inp));
        type(sms, R.id.sms_code_inp, code);
        click(sms, R.id.sms_confirm_button);
        assertTrue(globals().mSMSret);

        StartupActivity back = follow(sms);
        assertTrue(shown(back, R.id.startup_use_button));
        // Confirming the code clears CONFIRM and returns to the startup screen with the use button
        // shown.
        assertEquals("", prefs.getString("CONFIRM", ""));
        click(back, R.id.startup_use_button);
        acknowledgeRegistration(back);
        assertNotNull(MemberServer.memberByPhone("09012345678"));
    }

    @Test
    public void typedNumberOfMemberIsReusedBySmsCode() throws Exception {
        StartupActivity startup = typeNumber("09011112222");
        assertTrue(shown(startup, R.id.startup_existing_button));
        click(startup, R.id.startup_existing_button);
        // Choosing the existing-member route sets mSMSexist before the SMS screen opens.
        assertTrue(globals().mSMSexist);

        SMSActivity sms = follow(startup);
        type(sms, R.id.sms_code_inp, MemberServer.sentCode("09011112222"));
        click(sms, R.id.sms_confirm_button);
        StartupActivity back = follow(sms);
        click(back, R.id.startup_use_button);
        acknowledgeRegistration(back);
        // After reuse the member keeps the ID it already had.
        assertEquals("taro", memberUserId("09011112222"));
    }

    /**
     * The member is held here as an Object, so its userid field is read by reflection; a missing
     * field throws NoSuchFieldException out of the test.
     */
    private static String memberUserId(String phone) throws Exception {
        Object member = MemberServer.memberByPhone(phone);
        java.lang.reflect.Field f = member.getClass().getDeclaredField("userid");
        f.setAccessible(true);
        return (String) f.get(member);
    }

    @Test
    public void pendingCodeIsAskedForAtTheNextStart() throws Exception {
        StartupActivity startup = typeNumber("09012345678");
        click(startup, R.id.startup_regist2_button);
        follow(startup);
        String appid = globals().API_GetApplicationID();
        globals().mAppID = ""; // a new process knows only what was stored

        // The next launch opens the certification screen for the pending number and restores the
        // application ID from CONFIRMID.
        CertificationActivity cert = follow(launch());
        assertEquals("09012345678", text(cert, R.id.sms_number_mes));
        assertEquals(appid, globals().API_GetApplicationID());
        type(cert, R.id.sms_code_inp, MemberServer.sentCode("09012345678"));
        click(cert, R.id.sms_confirm_button);
        StartupActivity back = follow(cert);
        click(back, R.id.startup_use_button);
        acknowledgeRegistration(back);
    }

    @Test
    public void pendingMemberWhoseLoginFailsStartsAgain() throws Exception {
        device("09012345678", true);
        registeredMember("09011112222");
        // Creates a pending confirmation for a registered member's number while APPID is removed,
        // and the device detects a different number.
        prefs.edit().remove("APPID").putString("CONFIRM", "09011112222")
                .putString("CONFIRMID", globals().API_GetApplicationID()).commit();
        globals().mAppID = ""; // a new process knows only what was stored
        StartupActivity startup = launch();
        AlertDialog failed = alert();
        assertEquals(string(R.string.regist_err_message), shadowOf(failed).getMessage());
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Two activity hops after the error lead to a fresh startup screen showing the detected
        // number with its register button.
        StartupActivity again = follow(follow(startup));
        assertTrue(shown(again, R.id.startup_regist_button));
        assertEquals("090-1234-5678", text(again, R.id.startup_number_mes));
    }

    @Test
    public void storagePermissionIsAskedFirst() throws Exception {
        // The first launch asks for storage permission through PermissionActivity, and next()
        // takes the system request off the queue.
        PermissionActivity permission = follow(launch());
        next(permission); // the system's permission dialog
        assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(permission).getLastRequestedPermission().requestedPermissions[0]);
        permission.onRequestPermissionsResult(3001, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        assertEquals(string(R.string.perm_storage_deny), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // A denial shows a toast, finishes the screen and starts nothing.
        assertTrue(permission.isFinishing());
        assertNull(next(permission));

        permission = follow(launch());
        next(permission);
        // The device is set to no number before granting, so the startup screen reached after the
        // grant takes the manual path.
        device(null, true);
        permission.onRequestPermissionsResult(3001, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        assertTrue(follow(permission) instanceof StartupActivity);
    }

    @Test
    public void deniedPhoneStateLeadsToManualEntry() throws Exception {
        device("09012345678", false);
        StartupActivity startup = launch();
        assertEquals(android.Manifest.permission.READ_PHONE_STATE,
                shadowOf(startup).getLastRequestedPermission().requestedPermissions[0]);
        // Without phone-state permission, the startup screen requests READ_PHONE_STATE and shows a
        // toast.
        assertEquals(string(R.string.regist_perm_deny), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        startup.onRequestPermissionsResult(3000, new String[]{android.Manifest.permission.READ_PHONE_STATE},
                new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        assertTrue(shown(startup, R.id.startup_next_button));
        // A denial leads to the manual-entry path, and an application ID is still created.
        assertFalse(globals().API_GetApplicationID().isEmpty());
    }
}
