/*
 * Exercises NaviActivity, the WebView-based member area: login on entry, the page URL for each
 * drawer item, the unread badge, the login bonus, Back handling, link routing, the error screen
 * and the app update. The static helpers here are shared, and MemberSettingsTest imports enter and
 * select. Most tests call enter(), which registers a member and waits until the WebView has been
 * asked to load a URL. Because the shadow WebView only records URLs, tests raise page events by
 * calling the activity's WebViewClient directly. setUp resets the server, takes the preferences
 * and clears the push topics.
 */
package net.fentetec.memberapp;

import static net.fentetec.memberapp.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import memberserver.MemberServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The member area as MainActivity opens it for a registered member, and the error screen. */
@RunWith(RobolectricTestRunner.class)
public class NaviTest {

    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server();
        prefs = PreferenceManager.getDefaultSharedPreferences(app());
        // Topics persist on the shared FirebaseMessaging instance, so they are cleared before each
        // test.
        com.google.firebase.messaging.FirebaseMessaging.getInstance().getTopics().clear();
    }

    static WebView web(NaviActivity navi) {
        return navi.findViewById(R.id.webView1);
    }

    /**
     * The URL last handed to the WebView as recorded by its shadow; it is null until the first
     * load, which is what enter() and several tests wait on.
     */
    static String loaded(NaviActivity navi) {
        return shadowOf(web(navi)).getLastLoadedUrl();
    }

    /**
     * The client that NaviActivity installs; tests call its page and link callbacks directly to
     * simulate the WebView's events.
     */
    static WebViewClient client(NaviActivity navi) {
        return shadowOf(web(navi)).getWebViewClient();
    }

    /** Taro's member area, its first page loaded. */
    static NaviActivity enter() throws Exception {
        registeredMember("09011112222");
        NaviActivity navi = launch();
        // Login and the first page load happen asynchronously after launch, so this polls until a
        // URL has been requested.
        waitFor(() -> loaded(navi) != null);
        return navi;
    }

    @Test
    public void entryLogsInAndLoadsTopPage() throws Exception {
        NaviActivity navi = enter();
        String cpw = globals().cpw;
        assertFalse(cpw.isEmpty());
        // The session key obtained on entry is also persisted under "CPW".
        assertEquals(cpw, prefs.getString("CPW", ""));
        assertEquals("https://portal.example/member/?APP=1&CPW=" + cpw, loaded(navi));
        assertEquals(0, globals().mNaviLogin);
        // mUserID is filled by the member-info request, which is issued last and which enter()
        // does not wait for, hence the poll.
        waitFor(() -> "taro".equals(globals().mUserID)); // member info, the last call, not waited for
    }

    @Test
    public void emptyStoredSessionKeyLogsInAgain() throws Exception {
        registeredMember("09011112222");
        globals().updateLastLoginDay();   // the day's bonus already asked
        globals().cpw = new String(""); // as read back from the stored preferences
        NaviActivity navi = launch();
        waitFor(() -> loaded(navi) != null);
        // An empty key leads to a fresh login, and the page URL then carries the newly issued key.
        assertFalse(globals().cpw.isEmpty());
        assertEquals("https://portal.example/member/?APP=1&CPW=" + globals().cpw, loaded(navi));
    }

    @Test
    public void entryWithoutProfileLoadsSignUp() throws Exception {
        registeredMember("08099990000"); // a member whose profile is not set
        NaviActivity navi = launch();
        waitFor(() -> loaded(navi) != null);
        // Without a profile the first page is the signup document, carrying the group and the
        // session key instead of the top page.
        assertTrue(loaded(navi).startsWith("https://portal.example/member2/?DOC=account_signup_app&APP=1&GROUP=examplegroup&CPW="));
    }

    @Test
    public void refusedLoginEndsInErrorScreenAndRetry() throws Exception {
        Globals g = globals();
        // Resets Globals, creates an application ID for a number and waits for that request to
        // finish before marking the ID registered.
        g.GlobalsAllInit();
        g.API_CreateApplicationID("09012345678");
        waitFor(g::API_CreateApplicationID_Wait);
        g.API_SetApplicationMemberRegist(g.API_GetApplicationID()); // stored, but bound to no member
        NaviActivity navi = launch();
        android.support.v7.app.AlertDialog failed = dialog();
        assertEquals("ログインに失敗しました", message(failed));
        // Acknowledging the login-failure dialog leads, once the looper is idle, to ErrorActivity.
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ErrorActivity error = follow(navi);

        // the error screen's retry starts the app again
        click(error, R.id.error_retry_button);
        assertEquals(MainActivity.class.getName(), next(error).getComponent().getClassName());
        // Retry starts MainActivity and finishes the error screen.
        assertTrue(error.isFinishing());
    }

    @Test
    public void noAnswerShowsCommunicationError() throws Exception {
        registeredMember("09011112222");
        // With MemberServer stopped nothing answers, and the finally block restarts it so later
        // tests find it running even if an assertion fails.
        MemberServer.stop();
        try {
            NaviActivity navi = launch();
            android.support.v7.app.AlertDialog failed = dialog();
            assertEquals("通信エラーが発生しました", message(failed));
            failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals(ErrorActivity.class.getName(), next(navi).getComponent().getClassName());
        } finally {
            MemberServer.start();
        }
    }

    @Test
    public void drawerItemsLoadTheirPages() throws Exception {
        NaviActivity navi = enter();
        String cpw = globals().cpw;
        String appid = globals().API_GetApplicationID();
        // Pairs each drawer item's resource name with the query its page must load. nav_push and
        // nav_pushshop differ: they use APP=2, add APPID and put CPW before APP.
        String[][] pages = {
                {"nav_top", "DOC=top&APP=1&CPW=" + cpw}, {"nav_news", "DOC=news&APP=1&CPW=" + cpw},
                {"nav_mag", "DOC=mag&APP=1&CPW=" + cpw}, {"nav_fav_week", "DOC=fav_week&APP=1&CPW=" + cpw},
                {"nav_fav_list", "DOC=fav_list&APP=1&CPW=" + cpw}, {"nav_info", "DOC=info&APP=1&CPW=" + cpw},
                {"nav_profile", "DOC=acount_signup&APP=1&CPW=" + cpw}, {"nav_acount", "DOC=acount&APP=1&CPW=" + cpw},
                {"nav_faq", "DOC=faq&APP=1&CPW=" + cpw}, {"nav_push", "DOC=push&CPW=" + cpw + "&APP=2&APPID=" + appid},
                {"nav_pushshop", "DOC=push_setting&CPW=" + cpw + "&APP=2&APPID=" + appid}};
        for (String[] page : pages) {
            // The item ID is resolved from its name so the table can hold strings, and the name is
            // the assertion message so a failure identifies the item.
            select(navi, navi.getResources().getIdentifier(page[0], "id", navi.getPackageName()));
            assertEquals(page[0], "https://portal.example/member2/?" + page[1], loaded(navi));
        }

        // the push-shop page re-applies the push settings once it has loaded
        waitFor(() -> com.google.firebase.messaging.FirebaseMessaging.getInstance().getTopics().contains("cm1s_101"));
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("push_simple", true).commit();
        // The finished event is raised three times on the push-shop URL, after which cm1n_101 must
        // appear, showing the topics were rebuilt with simple now on.
        for (int i = 0; i < 3; i++) client(navi).onPageFinished(web(navi), loaded(navi));
        waitFor(() -> com.google.firebase.messaging.FirebaseMessaging.getInstance().getTopics().contains("cm1n_101"));

        assertFalse(navi.isFinishing());
        select(navi, R.id.nav_logout);
        // Logout finishes the activity; the passcode and password items after it still start their
        // own screens.
        assertTrue(navi.isFinishing());
        select(navi, R.id.nav_passcode);
        assertEquals(PasscodeSetActivity.class.getName(), next(navi).getComponent().getClassName());
        select(navi, R.id.nav_password);
        assertEquals(PasswordActivity.class.getName(), next(navi).getComponent().getClassName());
    }

    /**
     * Passes the drawer's menu item straight to the activity's handler, as a tap would, without
     * opening the drawer.
     */
    static void select(NaviActivity navi, int id) {
        android.support.design.widget.NavigationView nav = navi.findViewById(R.id.nav_view);
        navi.onNavigationItemSelected(nav.getMenu().findItem(id));
    }

    /**
     * Reads the count view inside the nav_push item's action view. It returns the shown text, or
     * "" when the view is not visible, so "" means no badge rather than a zero.
     */
    static String badge(NaviActivity navi) {
        android.support.design.widget.NavigationView nav = navi.findViewById(R.id.nav_view);
        View count = nav.getMenu().findItem(R.id.nav_push).getActionView().findViewById(R.id.hoge_count);
        return count.getVisibility() == View.VISIBLE ? ((android.widget.TextView) count).getText().toString() : "";
    }

    @Test
    public void unreadNoticesShowAsBadgeUntilPushPageOpens() throws Exception {
        NaviActivity navi = enter();
        assertEquals("", badge(navi));
        prefs.edit().putString("pretime", "20261205000000").commit(); // two of taro's notices are newer

        // onPageStarted triggers the notification-count request, which is awaited before
        // onPageFinished shows the result.
        client(navi).onPageStarted(web(navi), "https://portal.example/member2/?DOC=news", null);
        waitFor(globals()::API_CheckNotificationNumber_Wait);
        client(navi).onPageFinished(web(navi), "https://portal.example/member2/?DOC=news");
        assertEquals("2", badge(navi));
        assertTrue(shown(navi, R.id.pushc));
        // The count is also broadcast with badge_count, here 2.
        assertEquals(2, broadcast("android.intent.action.BADGE_COUNT_UPDATE").getIntExtra("badge_count", -1));

        // toolbar navigation: the count is asked again
        prefs.edit().putString("pretime", "20261130000000").commit();
        android.support.v7.widget.Toolbar toolbar = navi.findViewById(R.id.toolbar);
        // The toolbar's navigation button has no ID, so the loop clicks any ImageButton child.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) toolbar.getChildAt(i).performClick();
        }
        waitFor(globals()::API_CheckNotificationNumber_Wait);
        // The earlier pretime counts three notices, and the count is stored under "badge".
        assertEquals(3, prefs.getInt("badge", -1));

        select(navi, R.id.nav_push);
        assertEquals("", badge(navi));
        // Opening the push page clears the badge: the view is hidden, the stored count is 0 and
        // pushc is hidden.
        assertEquals(0, prefs.getInt("badge", -1));
        assertFalse(shown(navi, R.id.pushc));
    }

    @Test
    public void loginBonusIsShownOnceAfterAPageLoads() throws Exception {
        NaviActivity navi = enter();
        // The bonus points arrive with the entry login but are shown only once a page has finished
        // loading.
        assertEquals(10, globals().mAddPoint);
        client(navi).onPageFinished(web(navi), loaded(navi));
        assertEquals("10 アプリポイントを獲得しました", message(dialog()));
        dialog().dismiss();
        client(navi).onPageFinished(web(navi), loaded(navi));
        idle();
        // A second finished page does not show the bonus dialog again.
        assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void backWalksHistoryThenClosesDrawerThenLeaves() throws Exception {
        NaviActivity navi = enter();
        WebView web = web(navi);
        select(navi, R.id.nav_news);
        // News is left at scroll position 300 and info at 0, so the restore after going back can
        // be told apart.
        web.setScrollY(300);
        select(navi, R.id.nav_info);
        web.setScrollY(0);
        String news = "https://portal.example/member2/?DOC=news&APP=1&CPW=" + globals().cpw;

        shadowOf(web).setCanGoBack(true);
        navi.onBackPressed();
        // When the WebView has history, Back calls goBack once instead of leaving.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        client(navi).onPageFinished(web, news);
        client(navi).onPageFinished(web, news);
        // The scroll position is restored only after a delay, so the main looper's clock is
        // advanced one second before the check.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(300, web.getScrollY());

        shadowOf(web).setCanGoBack(false);
        android.support.v4.widget.DrawerLayout drawer = navi.findViewById(R.id.drawer_layout);
        drawer.openDrawer(android.view.Gravity.LEFT, false);
        // With no history and the drawer open, Back only closes the drawer; with the drawer
        // closed, Back finishes the activity.
        navi.onBackPressed();
        assertFalse(navi.isFinishing());
        drawer.closeDrawer(android.view.Gravity.LEFT, false);
        navi.onBackPressed();
        assertTrue(navi.isFinishing());
    }

    @Test
    public void linksLeaveTheWebView() throws Exception {
        NaviActivity navi = enter();
        WebViewClient client = client(navi);
        // mailto, tel and sns_message links return true and go out as SENDTO, DIAL and VIEW
        // intents; an ordinary page returns false and starts nothing.
        assertTrue(client.shouldOverrideUrlLoading(web(navi), "mailto:info@shop.example"));
        assertEquals(Intent.ACTION_SENDTO, next(navi).getAction());
        assertTrue(client.shouldOverrideUrlLoading(web(navi), "tel:0312345678"));
        assertEquals(Intent.ACTION_DIAL, next(navi).getAction());
        assertTrue(client.shouldOverrideUrlLoading(web(navi), "https://portal.example/member2/?DOC=sns_message&ID=1"));
        assertEquals(Intent.ACTION_VIEW, next(navi).getAction());
        assertFalse(client.shouldOverrideUrlLoading(web(navi), "https://portal.example/member2/?DOC=news"));
        assertNull(next(navi));

        client.onReceivedError(web(navi), WebViewClient.ERROR_HOST_LOOKUP, "host", "https://portal.example/");
        // A host-lookup error is reported with a toast, not a dialog.
        assertEquals("通信エラーが発生しました", ShadowToast.getTextOfLatestToast());

        client.shouldOverrideUrlLoading(web(navi), "https://portal.example/member2/?DOC=logout");
        // Loading the logout document finishes the member area.
        assertTrue(navi.isFinishing());
    }

    @Test
    public void newerVersionIsDownloadedAndInstalled() throws Exception {
        // updateVersionCode is static, so the finally block puts it back for the other tests.
        MemberServer.updateVersionCode = 11;
        try {
            NaviActivity navi = enter();
            android.support.v7.app.AlertDialog update = dialog();
            assertEquals(string(R.string.update_diag_message), message(update));
            update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            java.io.File apk = new java.io.File(app().getExternalFilesDir(null), "update.apk");
            Intent[] install = new Intent[1];
            // The download runs in the background; the one-element array lets the lambda keep the
            // install intent it found.
            waitFor(() -> (install[0] = shadowOf(app()).getNextStartedActivity()) != null);
            assertEquals(Intent.ACTION_VIEW, install[0].getAction());
            assertEquals("application/vnd.android.package-archive", install[0].getType());
            assertTrue(apk.length() > 0);

            app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, android.net.Uri.parse("package:" + app().getPackageName())));
            idle();
            // The package-added broadcast for this app's own package deletes the downloaded
            // update.apk.
            assertFalse(apk.exists());
        } finally {
            MemberServer.updateVersionCode = 10;
        }
    }

    @Test
    public void updateCancelCloses() throws Exception {
        MemberServer.updateVersionCode = 11;
        try {
            NaviActivity navi = enter();
            dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            idle();
            // Cancelling the update dialog closes the member area.
            assertTrue(navi.isFinishing());
        } finally {
            MemberServer.updateVersionCode = 10;
        }
    }
}
