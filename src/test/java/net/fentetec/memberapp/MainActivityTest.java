/*
 * Checks the launcher's two routes: with no stored application ID it opens StartupActivity, which
 * loads the area list from the server, and with a stored APPID it opens NaviActivity with
 * mNaviLogin 1 and that ID.
 */
package net.fentetec.memberapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher's two routes. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Returns the launcher's intent without starting its target.
     */
    private Intent launch() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void withoutApplicationIdRegistrationStartsAndLoadsAreas() throws Exception {
        AppDriver.server();
        AppDriver.device("09012345678", true);
        assertEquals(StartupActivity.class.getName(), AppDriver.launch().getClass().getName());
        Globals globals = AppDriver.globals();
        // The area list arrives asynchronously, so the test waits for CheckAreaList before reading
        // AREA.
        AppDriver.waitFor(globals::CheckAreaList);
        JSONObject area = new JSONObject(globals.AREA);
        assertEquals(2, area.length());
        assertEquals(1, area.getInt("東京"));
        assertEquals(1, area.getInt("大阪"));
    }

    @Test
    public void withStoredApplicationIdMemberAreaOpens() {
        // commit writes synchronously, so the ID is stored before MainActivity reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("APPID", "A123").commit();
        assertEquals(NaviActivity.class.getName(), launch().getComponent().getClassName());
        Globals globals = (Globals) RuntimeEnvironment.getApplication();
        assertEquals(1, globals.mNaviLogin);
        assertEquals("A123", globals.API_GetApplicationID());
    }
}
