package my.woom.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void opensTheBridgeWithBothPluginsAndTracksVisibility() {
        Page page = new Page();
        Bridge bridge = page.app.get().getBridge();
        assertNotNull(bridge.getPlugin("WoomLocation"));
        assertNotNull(bridge.getPlugin("WoomDriver"));
        assertEquals("https://localhost", shadowOf(page.webView).getLastLoadedUrl());
        // Page builds the activity with setup(), which runs through resume, so the flag is already
        // true here.
        assertTrue(WoomDriverService.appVisible);
        page.app.pause();
        assertFalse(WoomDriverService.appVisible);
        page.app.resume();
        assertTrue(WoomDriverService.appVisible);
    }
}
