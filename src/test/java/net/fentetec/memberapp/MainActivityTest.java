package net.fentetec.memberapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J1: the launcher's two routes. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Intent launch() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void withoutApplicationIdRegistrationStarts() {
        assertEquals(StartupActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void withStoredApplicationIdMemberAreaOpens() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("APPID", "A123").commit();
        assertEquals(NaviActivity.class.getName(), launch().getComponent().getClassName());
        Globals globals = (Globals) RuntimeEnvironment.getApplication();
        assertEquals(1, globals.mNaviLogin);
        assertEquals("A123", globals.API_GetApplicationID());
    }
}
