/*
 * Runs one whole session end to end and prints each step instead of asserting. A local driver API
 * is opened with two requests, and location is granted with a cached fix. The page then calls
 * WoomLocation.current and WoomDriver.start, and the service is started from the handed-on intent.
 * The app goes to the background, and finally the stop call is delivered to the service.
 */
package my.woom.partner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import driverapi.DriverApiStub;
import driverapi.DriverApiStub.Driver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The start (README): plays the host's part (the device's WebView and position, the user granting
 * location, Android starting the service) and the page's part around the real app, against the driver
 * API stand-in. Run by `mvn -q test -Dtest=StartExample`; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void run() throws Exception {
        DriverApiStub api = new DriverApiStub(0);
        // Port 0 lets the system choose the server's port, so the real address is handed over
        // here, before the service runs.
        System.setProperty("woom.host", api.url());
        Driver driver = api.session("demo-token");
        api.request("ride-1", "Ride", 12.5, 3.1601, 101.6869);
        api.request("parcel-1", "Delivery", 8, 3.139, 101.7102);

        WoomLocationPluginTest.grantedWithCachedFix(3.139, 101.6869, 7.6f, 3000);
        Page page = new Page();
        System.out.println("WoomLocation.current -> " + page.call("WoomLocation", "current", "{}"));
        System.out.println("WoomDriver.start -> "
            + page.call("WoomDriver", "start", "{\"token\":\"demo-token\",\"mid\":\"m-1\",\"vt\":\"v-1\"}"));
        ServiceController<WoomDriverService> service = WoomDriverServiceTest.startHandedOn();
        // Pausing the activity clears appVisible, so requests the service sees from now on are
        // treated as seen in the background.
        page.app.pause().stop();

        Page.waitFor(() -> driver.polls >= 3);
        System.out.println("stand-in recorded for demo-token: " + driver);
        for (Notification n : shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("notification: " + n.extras.getString(Notification.EXTRA_TITLE) + " / "
                + n.extras.getString(Notification.EXTRA_TEXT));
        }
        System.out.println("WoomDriver.stop -> " + page.call("WoomDriver", "stop", "{}"));
        // The stop intent queued by WoomDriver.stop is taken off the started-services queue and
        // run as start id 2.
        service.withIntent(WoomDriverPluginTest.nextStartedService()).startCommand(0, 2);
        System.out.println("service stopped: " + shadowOf(service.get()).isStoppedBySelf());
        api.stop();
    }
}
