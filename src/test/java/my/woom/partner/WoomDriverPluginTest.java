/*
 * Drives WoomDriver through Page and checks only the intents it hands to Android. With location
 * granted, start passes token, mid and vt to WoomDriverService. Without location, start is
 * rejected with DENIED and starts nothing. stop sends the stop action and needs no permission.
 */
package my.woom.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WoomDriverPluginTest {
    /**
     * Removes and returns the oldest intent that startService or startForegroundService queued on
     * the application; gives null when none is left.
     */
    static Intent nextStartedService() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    @Test
    public void startHandsTheSessionToTheService() throws Exception {
        WoomLocationPluginTest.grantLocation();
        Page page = new Page();
        assertTrue(page.call("WoomDriver", "start", "{\"token\":\"t1\",\"mid\":\"m1\",\"vt\":\"v1\"}").getBoolean("success"));
        Intent i = nextStartedService();
        assertEquals(WoomDriverService.class.getName(), i.getComponent().getClassName());
        assertEquals("t1", i.getStringExtra("token"));
        assertEquals("m1", i.getStringExtra("mid"));
        assertEquals("v1", i.getStringExtra("vt"));
    }

    @Test
    public void startIsRefusedWithoutLocation() throws Exception {
        Page page = new Page();
        assertEquals("DENIED", page.call("WoomDriver", "start", "{\"token\":\"t1\"}").getJSONObject("error").getString("code"));
        // Robolectric grants no permissions unless told to, so this page has none.
        assertNull(nextStartedService());
    }

    @Test
    public void stopSendsTheStopAction() throws Exception {
        // No permission is granted here, yet stop still succeeds.
        Page page = new Page();
        assertTrue(page.call("WoomDriver", "stop", "{}").getBoolean("success"));
        Intent i = nextStartedService();
        assertEquals(WoomDriverService.class.getName(), i.getComponent().getClassName());
        assertEquals("stop", i.getAction());
    }
}
