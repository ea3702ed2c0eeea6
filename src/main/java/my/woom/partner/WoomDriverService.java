/*
 * Keeps a foreground location service running that, once given a session token plus optional mid
 * and vt values, posts the device position to the REST host about every 10 s and polls for nearby
 * requests about every 3 s. Both loops and the location listener run on one background
 * HandlerThread, built only on the first start, so the shared `last` fix and `lastOfferId` are
 * written and read on that thread. Session values are saved to SharedPreferences so that a sticky
 * restart with a null intent reuses them. A 401 from either call stops the service, and onDestroy
 * cancels the loops, removes location updates and quits the thread. Offer notifications are raised
 * only for a newly seen first request while the activity is not visible.
 */
package my.woom.partner;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the driver flagged ONLINE and watches for nearby ride requests while the
 * app is backgrounded. Every tick calls the REST API directly using the session
 * token passed in with the start intent.
 */
public class WoomDriverService extends Service {
    /**
     * http() appends the path straight onto this base, so every path starts with a slash; a
     * woom.host system property overrides the built-in default.
     */
    static final String HOST = System.getProperty("woom.host", "https://driver-api.example");
    static final String CH_ONLINE = "woom_online";
    static final String CH_OFFER = "woom_offer";
    /**
     * Fixed IDs: ID_ONLINE is the foreground notification, and each new offer notified under
     * ID_OFFER replaces the previous one instead of stacking.
     */
    static final int ID_ONLINE = 4101;
    static final int ID_OFFER = 4102;

    /** Set by MainActivity lifecycle; offer notifications are skipped while true. */
    static volatile boolean appVisible = true;

    /**
     * Written on the main thread in onStartCommand and read by http() on the worker thread, hence
     * volatile; a null token ends the service.
     */
    private volatile String token, mid, vt;
    private LocationManager lm;
    /**
     * Newest fix from the listener; it stays null until the first update, and sendLocation then
     * falls back to the cached fixes.
     */
    private volatile Location last;
    private HandlerThread thread;
    private Handler bg;
    /**
     * searchTryId of the last request seen, used only on the worker thread; it is reset to empty
     * when the list comes back empty, so a request that reappears alerts again.
     */
    private String lastOfferId = "";

    /**
     * Started-only service: returning null means clients cannot bind to it.
     */
    @Override public IBinder onBind(Intent i) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A "stop" action ends the service, and START_NOT_STICKY keeps the system from recreating
        // it.
        if (intent != null && "stop".equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (intent != null) {
            token = intent.getStringExtra("token");
            mid = intent.getStringExtra("mid");
            vt = intent.getStringExtra("vt");
            getSharedPreferences("woom_driver", MODE_PRIVATE).edit()
                .putString("token", token).putString("mid", mid).putString("vt", vt).apply();
        } else {
            // Restarted by the system with no intent: reuse the last-known session.
            token = getSharedPreferences("woom_driver", MODE_PRIVATE).getString("token", null);
            mid = getSharedPreferences("woom_driver", MODE_PRIVATE).getString("mid", null);
            vt = getSharedPreferences("woom_driver", MODE_PRIVATE).getString("vt", null);
        }
        // Without a token no request can authenticate; a sticky restart with nothing saved also
        // ends here.
        if (token == null) { stopSelf(); return START_NOT_STICKY; }

        // The channels are created first because the foreground notification below posts to
        // CH_ONLINE.
        channels();

        Notification n = new NotificationCompat.Builder(this, CH_ONLINE)
            .setSmallIcon(R.mipmap.ic_stat_nb)
            .setContentTitle("You're online")
            .setContentText("Sending you nearby requests")
            .setOngoing(true)
            .setContentIntent(openApp())
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build();
        // The three-argument startForeground, which declares the location service type, exists
        // only from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(ID_ONLINE, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(ID_ONLINE, n);
        }

        // Only the first start builds the thread, listener and loops; later starts just refresh
        // the session fields and the notification, so the loops are never doubled.
        if (thread == null) {
            thread = new HandlerThread("woom-driver");
            thread.start();
            bg = new Handler(thread.getLooper());
            lm = (LocationManager) getSystemService(LOCATION_SERVICE);
            try {
                // Updates arrive at most every 5 s or 10 m and are delivered on the worker looper;
                // a provider that is disabled at this moment is not registered.
                if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
                    lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, listener, thread.getLooper());
                if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                    lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 10, listener, thread.getLooper());
            } catch (SecurityException ignored) {}
            // A location is sent at once, and offer polling starts 2 s later.
            bg.post(locationLoop);
            bg.postDelayed(offerLoop, 2000);
        }
        return START_STICKY;
    }

    private final LocationListener listener = new LocationListener() {
        public void onLocationChanged(Location l) { last = l; }
        public void onStatusChanged(String p, int s, Bundle b) {}
        public void onProviderEnabled(String p) {}
        public void onProviderDisabled(String p) {}
    };

    /**
     * Reposts after each send, so the period is 10 s plus the request time; because both loops
     * share the thread, a slow request (up to 8 s to connect plus 8 s to read) also delays offer
     * polling.
     */
    private final Runnable locationLoop = new Runnable() {
        public void run() {
            sendLocation();
            bg.postDelayed(this, 10000);
        }
    };

    /**
     * Same pattern at 3 s; an exception inside checkOffers is swallowed there, so the loop keeps
     * running.
     */
    private final Runnable offerLoop = new Runnable() {
        public void run() {
            checkOffers();
            bg.postDelayed(this, 3000);
        }
    };

    private void sendLocation() {
        Location l = last;
        if (l == null) {
            // No listener update yet: fall back to the OS's cached fixes so the
            // heartbeat still fires.
            try {
                // getProviders(true) lists only enabled providers, and the fix with the newest
                // timestamp wins.
                for (String p : lm.getProviders(true)) {
                    Location c = lm.getLastKnownLocation(p);
                    if (c != null && (l == null || c.getTime() > l.getTime())) l = c;
                }
            } catch (SecurityException e) { return; }
        }
        if (l == null) return;
        try {
            // ts is the current send time in UTC with a literal Z, not the time of the fix.
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            JSONObject pt = new JSONObject().put("lat", l.getLatitude()).put("lon", l.getLongitude());
            // The body is a one-element JSON array [{pt:{lat,lon},ts,acc}] with accuracy rounded
            // to whole meters (12.6 becomes 13); any failure is dropped and the next tick tries
            // again.
            http("POST", "/ui/driver/location", new JSONArray().put(
                new JSONObject().put("pt", pt).put("ts", f.format(new Date()))
                    .put("acc", Math.round(l.getAccuracy()))).toString());
        } catch (Exception ignored) {}
    }

    private void checkOffers() {
        try {
            String r = http("GET", "/ui/driver/nearbyRideRequest", null);
            if (r == null) return;
            JSONArray list = new JSONObject(r).optJSONArray("searchRequestsForDriver");
            // Only the first entry of searchRequestsForDriver is considered.
            if (list == null || list.length() == 0) { lastOfferId = ""; return; }
            JSONObject o = list.getJSONObject(0);
            String id = o.optString("searchTryId");
            // A repeated id means this request was already handled, so repeated polls do not alert
            // again.
            if (id.equals(lastOfferId)) return;
            // The id is recorded before the visibility check, so a request first seen while the
            // app is open does not alert after the app goes to the background.
            lastOfferId = id;
            if (appVisible) return; // app is in the foreground

            // parcel is true only when tripCategory.tag is exactly "Delivery"; a missing
            // tripCategory compares against an empty string.
            boolean parcel = "Delivery".equals(o.optJSONObject("tripCategory") != null
                ? o.getJSONObject("tripCategory").optString("tag") : "");
            JSONObject fare = o.optJSONObject("baseFareWithCurrency");
            // For example, an amount of 12.5 becomes RM12.50, and with no fare object the price is
            // empty.
            String price = fare != null
                ? String.format(Locale.US, "RM%.2f", fare.optDouble("amount")) : "";
            // distanceToPickup is divided by 1000, so 2300 is shown as 2.3 km; a missing value
            // gives 0.0.
            double km = o.optDouble("distanceToPickup", 0) / 1000.0;

            // High-priority call-category alert with a full-screen intent that dismisses itself
            // after 20 s; tapping it opens the app.
            Notification n = new NotificationCompat.Builder(this, CH_OFFER)
                .setSmallIcon(R.mipmap.ic_stat_nb)
                .setContentTitle(parcel ? "New parcel request " + price : "New ride request " + price)
                .setContentText(String.format(Locale.US, "Pickup %.1f km away — open On-Demand Partner to accept", km))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setAutoCancel(true)
                .setTimeoutAfter(20000)
                .setContentIntent(openApp())
                .setFullScreenIntent(openApp(), true)
                .setVibrate(new long[]{0, 400, 200, 400, 200, 400})
                .build();
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(ID_OFFER, n);
        } catch (Exception ignored) {}
    }

    /** Returns the response body on success, null on an error status. 401 ends the service. */
    private String http(String method, String path, String body) throws Exception {
        // Each call opens a fresh connection and disconnects it in the finally block.
        HttpURLConnection c = (HttpURLConnection) new URL(HOST + path).openConnection();
        try {
            c.setRequestMethod(method);
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            // token is always sent, mId and vt only when set, and dm is always ONLINE.
            c.setRequestProperty("token", token);
            c.setRequestProperty("Content-Type", "application/json");
            if (mid != null) c.setRequestProperty("mId", mid);
            if (vt != null) c.setRequestProperty("vt", vt);
            c.setRequestProperty("dm", "ONLINE");
            if (body != null) {
                c.setDoOutput(true);
                try (OutputStream o = c.getOutputStream()) { o.write(body.getBytes(StandardCharsets.UTF_8)); }
            }
            int code = c.getResponseCode();
            // A 401 stops the service, and onDestroy then clears the pending loops; any other
            // status of 400 or above returns null, so the caller skips this tick.
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED) { stopSelf(); return null; }
            if (code >= HttpURLConnection.HTTP_BAD_REQUEST) return null;
            // Only responses below 400 reach this point, and the body is decoded as UTF-8.
            try (InputStream in = c.getInputStream()) {
                // InputStream.readAllBytes exists on Android only from API 33, so the body is read
                // in chunks.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally { c.disconnect(); }
    }

    /**
     * NEW_TASK lets a service context start the activity, and SINGLE_TOP reuses it when it is on
     * top; request code 0 with UPDATE_CURRENT makes every caller share one PendingIntent.
     */
    private PendingIntent openApp() {
        Intent i = new Intent(this, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(this, 0, i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void channels() {
        // Channels exist only from API 26; below that, the priority and vibration set on each
        // notification apply instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.createNotificationChannel(new NotificationChannel(CH_ONLINE, "Online status",
            NotificationManager.IMPORTANCE_LOW));
        NotificationChannel offer = new NotificationChannel(CH_OFFER, "New requests",
            NotificationManager.IMPORTANCE_HIGH);
        // The offer channel rings with the default ringtone and uses the same vibration pattern as
        // the offer notification; once a channel exists, creating it again does not change its
        // sound or vibration.
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        offer.setSound(sound, new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        offer.enableVibration(true);
        offer.setVibrationPattern(new long[]{0, 400, 200, 400, 200, 400});
        nm.createNotificationChannel(offer);
    }

    @Override
    public void onDestroy() {
        // Pending loop runnables are removed and location updates stopped before the looper quits;
        // thread is set to null so a later start rebuilds everything.
        if (bg != null) bg.removeCallbacksAndMessages(null);
        if (lm != null) {
            try { lm.removeUpdates(listener); } catch (SecurityException ignored) {}
        }
        if (thread != null) thread.quitSafely();
        thread = null;
        super.onDestroy();
    }

    /**
     * True when either the fine or the coarse location permission is granted.
     */
    static boolean hasLocation(Context c) {
        return c.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            || c.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}
