/*
 * Answers the bridge method current with the lat, lon, accuracy and age in ms of one device fix.
 * If location permission is missing it asks for it and resumes in afterPermission; then fetch
 * returns the newest cached fix across enabled providers when it is younger than maxAge. Otherwise
 * it registers one listener on GPS and network and arms a timeout on the main looper. Whichever
 * comes first settles the call through a shared AtomicBoolean and removes the listener, so each
 * call is resolved or rejected once.
 */
package my.woom.partner;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Fast current-position fix via the platform LocationManager.
 *
 * Returns the freshest cached fix when it is recent enough; otherwise requests a
 * single fresh fix, bounded by a timeout.
 */
@CapacitorPlugin(
    name = "WoomLocation",
    permissions = @Permission(
        alias = "location",
        strings = { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION }
    )
)
public class WoomLocationPlugin extends Plugin {

    @PluginMethod
    public void current(PluginCall call) {
        if (getPermissionState("location") != PermissionState.GRANTED) {
            // The call stays pending while the user answers, and Capacitor then passes it to
            // afterPermission.
            requestPermissionForAlias("location", call, "afterPermission");
            return;
        }
        fetch(call);
    }

    @PermissionCallback
    private void afterPermission(PluginCall call) {
        if (getPermissionState("location") == PermissionState.GRANTED) {
            fetch(call);
        } else {
            // A denial rejects with the code DENIED, which is the same code fetch uses when a
            // SecurityException occurs.
            call.reject("Location permission denied", "DENIED");
        }
    }

    private void fetch(PluginCall call) {
        LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        // timeout (default 8 s) bounds the wait for a fresh fix, and maxAge (default 120 s) is the
        // oldest cached fix accepted without asking for a new one.
        int timeout = call.getInt("timeout", 8000);
        long maxAge = call.getInt("maxAge", 120000);
        if (lm == null) {
            call.reject("No location service", "OFF");
            return;
        }

        // Fastest first: the freshest cached fix across all enabled providers.
        Location best = null;
        try {
            for (String p : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(p);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            }
        } catch (SecurityException e) {
            call.reject("Location permission denied", "DENIED");
            return;
        }
        // With maxAge 120000, a fix taken 90 s ago is returned at once, while one taken 150 s ago
        // falls through to a fresh request.
        if (best != null && System.currentTimeMillis() - best.getTime() < maxAge) {
            resolve(call, best);
            return;
        }

        boolean gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean net = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // With both providers off no fresh fix can come, so a stale fix is returned if there is
        // one, else the call is rejected with OFF.
        if (!gps && !net) {
            if (best != null) resolve(call, best); // stale but better than nothing
            else call.reject("Location is turned off", "OFF");
            return;
        }

        // No warm-enough cache: ask for one fresh fix, bounded by the timeout.
        Location fallback = best;
        // The listener and the timeout both run on the main looper; compareAndSet lets only the
        // first of them settle the call and turns the second into a no-op.
        AtomicBoolean done = new AtomicBoolean(false);
        Handler main = new Handler(Looper.getMainLooper());
        // The one-element array lets the listener pass itself to removeUpdates from inside its own
        // callback.
        final LocationListener[] holder = new LocationListener[1];
        holder[0] = new LocationListener() {
            public void onLocationChanged(Location loc) {
                if (done.compareAndSet(false, true)) {
                    lm.removeUpdates(holder[0]);
                    resolve(call, loc);
                }
            }
            public void onStatusChanged(String p, int s, Bundle b) {}
            public void onProviderEnabled(String p) {}
            public void onProviderDisabled(String p) {}
        };
        try {
            // minTime 0 and minDistance 0 ask for the first fix that either provider can give, and
            // both providers share one listener.
            if (gps) lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, holder[0], Looper.getMainLooper());
            if (net) lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0f, holder[0], Looper.getMainLooper());
        } catch (SecurityException e) {
            call.reject("Location permission denied", "DENIED");
            return;
        }
        // After timeout ms with no fix, the call gets the stale cached fix if one exists, else it
        // is rejected with TIMEOUT.
        main.postDelayed(() -> {
            if (done.compareAndSet(false, true)) {
                lm.removeUpdates(holder[0]);
                if (fallback != null) resolve(call, fallback);
                else call.reject("Could not get a location fix", "TIMEOUT");
            }
        }, timeout);
    }

    private void resolve(PluginCall call, Location l) {
        JSObject r = new JSObject();
        r.put("lat", l.getLatitude());
        r.put("lon", l.getLongitude());
        r.put("accuracy", l.getAccuracy());
        // age is now minus the fix time in ms, so a cached fix reports how old it is and a fresh
        // one reports close to 0.
        r.put("age", System.currentTimeMillis() - l.getTime());
        call.resolve(r);
    }
}
