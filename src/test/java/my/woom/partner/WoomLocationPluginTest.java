/*
 * Tests WoomLocation.current through the page against Robolectric's location manager. Helpers
 * grant both location permissions and seed a cached GPS fix of a chosen age. One test covers a
 * fresh cached fix that resolves at once. The other, on one page, walks through a denied prompt,
 * both providers off, a silent provider timing out, a live fix, and a stale cached fix used as the
 * timeout fallback.
 */
package my.woom.partner;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WoomLocationPluginTest {
    private final ShadowLocationManager locations = shadowOf((LocationManager)
        RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));

    static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    static Location fix(double lat, double lon, float accuracy, long ageMillis) {
        Location l = new Location(GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(accuracy);
        // Age is counted back from the wall clock, so an age of 5000 makes the fix 5 s old when it
        // is created.
        l.setTime(System.currentTimeMillis() - ageMillis);
        return l;
    }

    /** The user has granted location and the device holds a cached GPS fix. */
    static void grantedWithCachedFix(double lat, double lon, float accuracy, long ageMillis) {
        grantLocation();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
            .setLastKnownLocation(GPS_PROVIDER, fix(lat, lon, accuracy, ageMillis));
    }

    @Test
    public void currentResolvesWithAFreshCachedFix() throws Exception {
        grantedWithCachedFix(3.139, 101.6869, 12f, 5000);
        JSONObject data = new Page().call("WoomLocation", "current", "{}").getJSONObject("data");
        assertEquals(3.139, data.getDouble("lat"), 1e-9);
        assertEquals(101.6869, data.getDouble("lon"), 1e-9);
        assertEquals(12.0, data.getDouble("accuracy"), 1e-9);
        long age = data.getLong("age");
        // The age keeps growing while the call runs, so only a lower bound of 5000 and a second of
        // slack are allowed.
        assertTrue(age >= 5000 && age < 6000);
    }

    @Test
    public void currentPromptsTimesOutAndFallsBack() throws Exception {
        Page page = new Page();
        // The prompt, answered with a denial.
        String id = page.post("WoomLocation", "current", "{}");
        // The reply is not awaited yet; the test first waits for the permission request so it can
        // answer the prompt itself.
        Page.waitFor(() -> shadowOf(page.app.get()).getLastRequestedPermission() != null);
        int code = shadowOf(page.app.get()).getLastRequestedPermission().requestCode;
        // The prompt is answered with the request's own code, with both permissions denied.
        page.app.get().onRequestPermissionsResult(code, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("DENIED", page.reply(id).getJSONObject("error").getString("code"));

        // No provider on and no cache.
        grantLocation();
        // Permission is granted first, so the OFF answer can only come from the providers being
        // off.
        locations.setProviderEnabled(GPS_PROVIDER, false);
        locations.setProviderEnabled(NETWORK_PROVIDER, false);
        assertEquals("OFF", page.call("WoomLocation", "current", "{}").getJSONObject("error").getString("code"));

        // A provider on but silent, with no cache: the timeout rejects.
        locations.setProviderEnabled(GPS_PROVIDER, true);
        id = page.post("WoomLocation", "current", "{\"timeout\":1000}");
        // Waiting for the GPS listener makes sure the request is in flight before the clock is
        // moved.
        Page.waitFor(() -> !locations.getLocationUpdateListeners(GPS_PROVIDER).isEmpty());
        // Idling the main looper a full second is what lets the 1000 ms timeout fire.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("TIMEOUT", page.reply(id).getJSONObject("error").getString("code"));

        // A fresh fix delivered by the provider.
        id = page.post("WoomLocation", "current", "{\"timeout\":60000}");
        Page.waitFor(() -> !locations.getLocationUpdateListeners(GPS_PROVIDER).isEmpty());
        // simulateLocation hands the fix to the registered listeners and records it as the last
        // known location.
        locations.simulateLocation(fix(3.2, 101.7, 5f, 0));
        assertEquals(3.2, page.reply(id).getJSONObject("data").getDouble("lat"), 1e-9);
        // The listener is removed once the call has resolved.
        assertTrue(locations.getLocationUpdateListeners(GPS_PROVIDER).isEmpty());

        // That fix is now cached; older than maxAge, it is the fallback when the timeout comes.
        id = page.post("WoomLocation", "current", "{\"timeout\":1000,\"maxAge\":0}");
        Page.waitFor(() -> !locations.getLocationUpdateListeners(GPS_PROVIDER).isEmpty());
        // maxAge 0 makes even the cached fix too old to answer at once, so the reply waits for the
        // timeout and then returns that fix.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(3.2, page.reply(id).getJSONObject("data").getDouble("lat"), 1e-9);
    }
}
