/*
 * Walks through the app screen by screen. It runs the server, sets up the device with the -Dphone
 * number or none, and launches MainActivity. Then it loops: it waits, prints the current
 * activity's visible views and any dialog that is showing, and builds the activity that
 * AppDriver.next names. The loop stops when there is no next intent or the intent has no
 * component; an intent without a component is printed first.
 */
package net.fentetec.memberapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start (README), not a test: the member-server stand-in and the app from its launcher, with
 * the permissions a user would accept and a SIM with the line number of -Dphone (or none). Each
 * activity it starts is followed and printed with its visible texts and buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppDriver.server();
        String phone = System.getProperty("phone", "");
        // An empty or absent -Dphone passes null, meaning a device without a line number.
        AppDriver.device(phone.isEmpty() ? null : phone, true);

        Activity activity = AppDriver.start(MainActivity.class);
        while (true) {
            AppDriver.waitFor(() -> true);
            Thread.sleep(1500);
            AppDriver.waitFor(() -> true);
            print(activity);
            Intent next = AppDriver.next(activity);
            if (next == null || next.getComponent() == null) {
                if (next != null) System.out.println("-> " + next);
                break;
            }
            // The component's class is loaded by name; asSubclass throws if that class is not an
            // Activity, and setup() takes the new activity through create, start and resume.
            activity = org.robolectric.Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finished)" : ""));
        print(activity.getWindow().getDecorView());
        // Only the most recent dialog is checked, so an older dialog that is still open is not
        // printed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  [dialog]");
            print(dialog.getWindow().getDecorView());
        }
    }

    private static void print(View view) {
        // A hidden or gone view ends the walk for its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // EditText and Button are both subclasses of TextView, so they must be tested before the
        // plain TextView case.
        if (view instanceof EditText) {
            System.out.println("  [field] " + ((EditText) view).getText() + " (" + ((EditText) view).getHint() + ")");
        } else if (view instanceof Button) {
            System.out.println("  [button] " + ((Button) view).getText());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
