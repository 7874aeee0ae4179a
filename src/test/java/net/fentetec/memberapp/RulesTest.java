/*
 * Checks app rules under Robolectric, with AppDriver's server() run before each test. One test
 * drives NaviActivity's URL history and reads it by reflection, and another drives its badge
 * through preferences, the badge text and a launcher broadcast. The login-bonus and user-ID tests
 * call Globals requests, wait for their answers, then read its fields. The update test varies
 * MemberServer's static version code around one Updater and counts the offers it reports.
 */
package net.fentetec.memberapp;

import static net.fentetec.memberapp.AppDriver.*;
import static net.fentetec.memberapp.NaviTest.badge;
import static net.fentetec.memberapp.NaviTest.client;
import static net.fentetec.memberapp.NaviTest.enter;
import static net.fentetec.memberapp.NaviTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import java.util.Arrays;
import java.util.List;

import memberserver.MemberServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the member-area jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Before
    public void setUp() throws Exception {
        server();
    }

    @SuppressWarnings("unchecked")
    private static List<String> history(NaviActivity navi) throws Exception {
        // The name must match NaviActivity's private field exactly; if that field is renamed, this
        // throws NoSuchFieldException.
        java.lang.reflect.Field f = NaviActivity.class.getDeclaredField("mUrls");
        f.setAccessible(true);
        // Field.get returns the activity's own list object, so each assertion sees the history as
        // it is at that moment.
        return (List<String>) f.get(navi);
    }

    /** mBack as onBackPressed leaves it: the next two finished pages end the back step. */
    private static void backTo(NaviActivity navi, String url) {
        // Makes the shadowed WebView report a back history, so onBackPressed sees a page to go
        // back to.
        shadowOf(web(navi)).setCanGoBack(true);
        navi.onBackPressed();
        client(navi).onPageFinished(web(navi), url);
        client(navi).onPageFinished(web(navi), url);
    }

    @Test
    public void historyRecordsNewPagesAndTrimsOnBack() throws Exception {
        NaviActivity navi = enter();
        WebView web = web(navi);
        navi.setUrlArray(web, "A", false);
        navi.setUrlArray(web, "A", false);   // the same page again: not recorded twice
        navi.setUrlArray(web, "B", false);
        navi.setUrlArray(web, "B", true);    // forced: recorded
        navi.setUrlArray(web, "C", false);
        // Trace: A is kept; the second A matches the last entry and is skipped; B is kept; the
        // forced B is kept; C is kept.
        assertEquals(Arrays.asList("A", "B", "B", "C"), history(navi));

        // Entries after the page landed on are dropped: [A, B, B, C] becomes [A].
        backTo(navi, "A");                   // trimmed back to the page landed on
        assertEquals(Arrays.asList("A"), history(navi));
        backTo(navi, "A");                   // one entry: emptied
        assertEquals(Arrays.asList(), history(navi));

        navi.setUrlArray(web, "A", false);
        navi.setUrlArray(web, "B", false);
        backTo(navi, "Z");                   // a page not recorded: emptied
        assertEquals(Arrays.asList(), history(navi));
    }

    @Test
    public void badgeCountsUnreadAndOtherNotices() throws Exception {
        NaviActivity navi = enter();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        prefs.edit().putInt("badge", 4).putInt("badgea", 1).commit();
        client(navi).onPageFinished(web(navi), "x");
        assertEquals("4", badge(navi));
        // The launcher count adds both keys, 4 + 1 = 5, while the on-screen badge shows only
        // badge's 4.
        assertEquals(5, broadcast("com.htc.launcher.action.UPDATE_SHORTCUT").getIntExtra("count", -1));

        prefs.edit().putInt("badge", 0).commit();
        client(navi).onPageFinished(web(navi), "x");
        // With badge at 0 the text is empty and pushc is hidden, even though badgea is still 1.
        assertEquals("", badge(navi));
        assertFalse(shown(navi, R.id.pushc));
    }

    @Test
    public void loginBonusIsAskedOnceADay() throws Exception {
        // The server splits the form body on & and URL-decodes each value, so this password's &, +
        // and % only match if the app encodes them.
        Globals g = login("hanako", "flo&wer+8%");
        assertTrue(g.checkLastLoginDay());
        g.API_AddLoginBonus();
        // The request has not finished yet here, so Busy must still report it as running.
        assertTrue(g.API_AddLoginBonus_Busy());
        waitFor(g::API_AddLoginBonus_Wait);
        // 10 is MemberServer.BONUS_POINTS, the points the server gives for the day's first access.
        assertEquals(10, g.mAddPoint);

        assertFalse(g.checkLastLoginDay());
        g.API_AddLoginBonus();
        assertFalse(g.API_AddLoginBonus_Busy()); // not asked again today
        // Writing -1 to last_login makes checkLastLoginDay true again, so the stored value is what
        // the daily check compares against.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putInt("last_login", -1).commit();
        assertTrue(g.checkLastLoginDay());
    }

    @Test
    public void userIdUsabilityIsAnswered() throws Exception {
        Globals g = globals();
        g.GlobalsAllInit();
        g.API_CheckUsableUserID("taro");
        waitFor(g::API_CheckUsableUserID_Wait);
        // The server answers result 1 when a member already holds the ID, and that answer must
        // leave mUsableUserID false.
        assertFalse(g.mUsableUserID);
        g.API_CheckUsableUserID("jiro");
        waitFor(g::API_CheckUsableUserID_Wait);
        assertTrue(g.mUsableUserID);
    }

    @Test
    public void updateIsOfferedOnlyForNewerVersion() throws Exception {
        // An array, so that the anonymous listener can increment a value the test reads
        // afterwards.
        final int[] offers = {0};
        AutoUpdateEventListener listener = new AutoUpdateEventListener() {
            public void onUpdateAvailable() { offers[0]++; }
            public void onUpdateApkDownloadComplete() { }
            public void onUpdateApkDownloadError() { }
        };
        Updater updater = new Updater(listener, globals(), "https://site10.service.example/download/update.xml", app());
        try {
            // Against the app's own version 10, only 11 is newer, so only one of the three checks
            // may offer an update.
            for (int version : new int[]{9, 10, 11}) {
                MemberServer.updateVersionCode = version;
                updater.updateCheck();
            }
        } finally {
            // The field is static and shared by every later test in this JVM, so it is reset even
            // when a check throws.
            MemberServer.updateVersionCode = 10;
        }
        assertEquals(1, offers[0]);
    }
}
