package net.fentetec.memberapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.concurrent.Callable;

import memberserver.MemberServer;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;

/** Does the host's part for the tests and the start: server, permissions, SIM, activities. */
final class AppDriver {
    private AppDriver() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static Globals globals() {
        return (Globals) RuntimeEnvironment.getApplication();
    }

    /** The member-server stand-in, started once per JVM and back at its seed. */
    static void server() throws Exception {
        MemberServer.start();
        MemberServer.reset();
    }

    /** The permissions a user accepts, and a ready SIM with the given line number (or none). */
    static void device(String lineNumber, boolean phonePermission) {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (phonePermission) shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ShadowTelephonyManager tm = shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE));
        tm.setLine1Number(lineNumber);
        tm.setSimState(lineNumber == null ? TelephonyManager.SIM_STATE_ABSENT : TelephonyManager.SIM_STATE_READY);
    }

    /** Runs what the main thread has been handed until the condition holds (at most 20 s). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    /** Runs what the main thread has been handed. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity that the given one started, or null when it started none. */
    static Intent next(Activity from) {
        return shadowOf(from).getNextStartedActivity();
    }

    /** Starts the activity that the given one started, as the system would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T follow(Activity from) throws Exception {
        Intent intent = next(from);
        if (intent == null) throw new AssertionError(from.getClass().getSimpleName() + " started nothing");
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The app from its launcher, following MainActivity to the activity it opens. */
    static <T extends Activity> T launch() throws Exception {
        return follow(start(MainActivity.class));
    }

    /** The newest alert dialog once it shows (progress dialogs aside). */
    static android.app.AlertDialog alert() throws Exception {
        waitFor(() -> {
            android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && !(d instanceof ProgressDialog);
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The newest support-library dialog once it shows; its message. */
    static android.support.v7.app.AlertDialog dialog() throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message(android.support.v7.app.AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** A login with ID (or number) and password, as LoginActivity makes it; the session key is in cpw. */
    static Globals login(String id, String pw) throws Exception {
        Globals g = globals();
        g.GlobalsAllInit();
        g.cpw = "";
        g.API_LoginPremiumMember(id, pw, FirebaseInstanceId.getInstance().getToken());
        waitFor(g::API_Login_Wait);
        return g;
    }

    /** An application ID bound to the member holding the number, stored as registration leaves it. */
    static void registeredMember(String phone) throws Exception {
        Globals g = globals();
        g.GlobalsAllInit();
        g.API_CreateApplicationID(phone);
        waitFor(g::API_CreateApplicationID_Wait);
        g.API_AddApplicationMember(g.API_GetApplicationID(), phone);
        waitFor(g::API_AddApplicationMember_Wait);
        g.API_SetApplicationMemberRegist(g.API_GetApplicationID());
    }

    /** The newest broadcast the app sent with the given action, or null. */
    static Intent broadcast(String action) {
        Intent last = null;
        for (Intent i : shadowOf(app()).getBroadcastIntents()) {
            if (action.equals(i.getAction())) last = i;
        }
        return last;
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static CharSequence error(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getError();
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static String string(int id) {
        return app().getString(id);
    }

    static <T extends Activity> T start(Class<T> cls) {
        return Robolectric.buildActivity(cls).setup().get();
    }
}
