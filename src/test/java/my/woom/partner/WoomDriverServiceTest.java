/*
 * Tests WoomDriverService against a local driver API bound to the port in WoomDriverService.HOST,
 * so the service's real HTTP calls land there. Each test opens a session for its own token and
 * goes online through the page's start call. It then waits on that session's poll count or on the
 * notification manager. Requests are cleared before each test, while sessions last for the whole
 * class.
 */
package my.woom.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import driverapi.DriverApiStub;
import driverapi.DriverApiStub.Driver;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class WoomDriverServiceTest {
    /**
     * Position of the cached fix every session goes online with; offers are placed relative to it.
     */
    static final double LAT = 3.139, LON = 101.6869;
    static DriverApiStub api;

    @BeforeClass public static void startApi() throws Exception {
        // Only the port is taken from HOST; the server always binds to the loopback address.
        api = new DriverApiStub(URI.create(WoomDriverService.HOST).getPort());
    }

    @AfterClass public static void stopApi() { api.stop(); }

    @Before public void noRequests() { api.clearRequests(); }

    /** Goes online as the page does, then starts the service from the intent that start handed on. */
    static ServiceController<WoomDriverService> goOnline(String token) throws Exception {
        WoomLocationPluginTest.grantedWithCachedFix(LAT, LON, 7.6f, 0);
        new Page().call("WoomDriver", "start", "{\"token\":\"" + token + "\",\"mid\":\"m1\",\"vt\":\"v1\"}");
        return startHandedOn();
    }

    /** Android starts the service from the intent that WoomDriver.start handed on. */
    static ServiceController<WoomDriverService> startHandedOn() {
        return Robolectric.buildService(WoomDriverService.class, WoomDriverPluginTest.nextStartedService())
            .create().startCommand(0, 1);
    }

    static void polls(Driver d, int count) throws Exception {
        // Counts from the polls already made, so it waits for count new answers to the nearby
        // call, each built from the requests as they stand at that moment.
        int n = d.polls;
        Page.waitFor(() -> d.polls >= n + count);
    }

    static Notification shown() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class))
            .getNotification(WoomDriverService.ID_OFFER);
    }

    static Notification offer() throws Exception {
        Page.waitFor(() -> shown() != null);
        return shown();
    }

    @Test
    public void goingOnlineShowsTheNotificationAndSendsTheHeartbeat() throws Exception {
        // This default zone is eight hours off UTC, so the ts check below would fail if the
        // service stamped local time.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kuala_Lumpur"));
        Driver d = api.session("online");
        WoomDriverService service = goOnline("online").get();
        assertEquals("You're online",
            shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        Page.waitFor(() -> d.vt != null);
        assertEquals(LAT, d.lat, 1e-9);
        assertEquals(LON, d.lon, 1e-9);
        // The fix's accuracy of 7.6 m is expected to arrive as the whole number 8.
        assertEquals(8, d.acc);
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertTrue(d.ts, Math.abs(utc.parse(d.ts).getTime() - System.currentTimeMillis()) < 60000);
        assertEquals("ONLINE", d.dm);
        assertEquals("m1", d.mId);
        assertEquals("v1", d.vt);
    }

    @Test
    public void announcesEachNewRequestOnceInTheBackground() throws Exception {
        Driver d = api.session("offers");
        goOnline("offers");
        WoomDriverService.appVisible = false;
        // 111195 m is one degree of latitude on the API's 6371 km sphere, so this pickup is 2350 m
        // north and distanceToPickup comes back as 2350, which the title shows as 2.4 km.
        api.request("r1", "Ride", 12.5, LAT + 2350 / 111195.0, LON);
        Notification n = offer();
        assertEquals("New ride request RM12.50", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Pickup 2.4 km away — open On-Demand Partner to accept", n.extras.getString(Notification.EXTRA_TEXT));

        // r1 is still listed after this, so the null check shows the service does not post the
        // same id twice.
        RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).cancelAll();
        polls(d, 2);
        assertNull(shown());

        // An empty list lets the same id be announced again.
        api.clearRequests();
        polls(d, 2);
        api.request("r1", "Ride", 12.5, LAT + 0.01, LON);
        assertNotNull(offer());

        api.clearRequests();
        api.request("p1", "Delivery", 8, LAT, LON + 0.01);
        // Waits on the title, because the r1 notification under the same id may still be the one
        // shown.
        Page.waitFor(() -> shown() != null && shown().extras.getString(Notification.EXTRA_TITLE).equals("New parcel request RM8.00"));
    }

    @Test
    public void anOfferFirstSeenInFrontIsNeverAnnounced() throws Exception {
        Driver d = api.session("visible");
        goOnline("visible");
        api.request("v1", "Ride", 10, LAT, LON + 0.01);
        polls(d, 2);
        // v1 was already seen in two polls while appVisible was true, so it stays unannounced
        // after the app goes to the background.
        WoomDriverService.appVisible = false;
        polls(d, 2);
        assertNull(shown());
    }

    @Test
    public void a401OrTheStopActionEndsTheService() throws Exception {
        // The API answers 401 to a token with no session, and the service is expected to stop
        // itself.
        ServiceController<WoomDriverService> unknown = goOnline("no-such-session");
        Page.waitFor(() -> shadowOf(unknown.get()).isStoppedBySelf());

        api.session("stop");
        ServiceController<WoomDriverService> c = goOnline("stop");
        // Intent("stop") sets only the action, the same one WoomDriver.stop sends.
        c.withIntent(new Intent("stop")).startCommand(0, 2);
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
    }

    /** A restart by the system after the process died: a new service, started with a null intent. */
    static WoomDriverService restart() {
        // onStartCommand is called directly with no intent, as a system restart delivers it.
        WoomDriverService s = Robolectric.buildService(WoomDriverService.class).create().get();
        s.onStartCommand(null, 0, 1);
        return s;
    }

    @Test
    public void aStickyRestartResumesTheStoredSession() throws Exception {
        WoomDriverService none = restart();
        // A null restart with no session to resume stops itself and never posts a foreground
        // notification.
        assertTrue(shadowOf(none).isStoppedBySelf());
        assertNull(shadowOf(none).getLastForegroundNotification());

        Driver d = api.session("restart");
        ServiceController<WoomDriverService> first = goOnline("restart");
        Page.waitFor(() -> d.vt != null);
        first.destroy();
        // Clearing vt means the next wait passes only if the restarted service sends its own
        // heartbeat, carrying the vt kept from the first start.
        d.vt = null;
        WoomDriverService again = restart();
        assertNotNull(shadowOf(again).getLastForegroundNotification());
        Page.waitFor(() -> d.vt != null);
        assertEquals("v1", d.vt);
    }
}
