/*
 * Stand-in for the driver REST API that WoomDriverService calls, which no machine here reaches.
 * A small HTTP server on 127.0.0.1 (the JDK's com.sun.net.httpserver) that serves the service's two
 * calls for the driver sessions and open ride requests that its caller hands it; every answer is
 * computed from those and from what the drivers sent.
 */
package driverapi;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DriverApiStub {
    /** Requests farther than this from the driver's last point are not offered. */
    static final double RADIUS_METRES = 5000;

    /** One driver session, with what that driver last sent. */
    public static final class Driver {
        public volatile double lat = Double.NaN, lon = Double.NaN;
        public volatile long acc;
        public volatile String ts, dm, mId, vt;
        public volatile int polls;

        @Override public String toString() {
            return "point " + lat + "," + lon + " acc " + acc + " ts " + ts + " dm " + dm + " mId " + mId
                + " vt " + vt + ", " + polls + " polls";
        }
    }

    private record Request(String id, String tag, double amount, double lat, double lon) {}

    private interface Call { String answer(Driver d, HttpExchange x) throws Exception; }

    private final HttpServer server;
    private final Map<String, Driver> drivers = new ConcurrentHashMap<>();
    private final List<Request> requests = new CopyOnWriteArrayList<>();

    public DriverApiStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ui/driver/location", x -> serve(x, "POST", this::location));
        server.createContext("/ui/driver/nearbyRideRequest", x -> serve(x, "GET", this::nearby));
        server.start();
    }

    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    /** The session for a token, opened on first use. */
    public Driver session(String token) { return drivers.computeIfAbsent(token, t -> new Driver()); }

    /** Opens a request; tag is the trip category, "Delivery" for a parcel. */
    public void request(String id, String tag, double amount, double lat, double lon) {
        requests.add(new Request(id, tag, amount, lat, lon));
    }

    public void clearRequests() { requests.clear(); }

    private void serve(HttpExchange x, String method, Call call) throws IOException {
        int code = 200;
        String body = "";
        Driver d = drivers.get(x.getRequestHeaders().getFirst("token"));
        if (d == null) code = 401;
        else if (!method.equals(x.getRequestMethod())) code = 405;
        else try { body = call.answer(d, x); } catch (Exception e) { code = 400; }
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        x.getResponseBody().write(b);
        x.close();
    }

    /** Body: [{"pt":{"lat":..,"lon":..},"ts":"...","acc":..}]. */
    private String location(Driver d, HttpExchange x) throws Exception {
        JSONArray body = new JSONArray(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (body.length() != 1) throw new IllegalArgumentException("one point expected");
        JSONObject p = body.getJSONObject(0), pt = p.getJSONObject("pt");
        Headers h = x.getRequestHeaders();
        d.lat = pt.getDouble("lat");
        d.lon = pt.getDouble("lon");
        d.ts = p.getString("ts");
        d.acc = p.getLong("acc");
        d.dm = h.getFirst("dm");
        d.mId = h.getFirst("mId");
        d.vt = h.getFirst("vt");
        return "";
    }

    /** The open requests within the radius of the driver's last point, nearest first. */
    private String nearby(Driver d, HttpExchange x) throws Exception {
        d.polls++;
        List<Request> near = new ArrayList<>();
        for (Request r : requests) if (metres(d, r) <= RADIUS_METRES) near.add(r);
        near.sort(Comparator.comparingDouble(r -> metres(d, r)));
        JSONArray list = new JSONArray();
        for (Request r : near) {
            list.put(new JSONObject().put("searchTryId", r.id)
                .put("tripCategory", new JSONObject().put("tag", r.tag))
                .put("baseFareWithCurrency", new JSONObject().put("amount", r.amount))
                .put("distanceToPickup", Math.round(metres(d, r))));
        }
        return new JSONObject().put("searchRequestsForDriver", list).toString();
    }

    /** Great-circle distance from the driver's last point to the pickup. */
    private static double metres(Driver d, Request r) {
        double p1 = Math.toRadians(d.lat), p2 = Math.toRadians(r.lat);
        double a = Math.pow(Math.sin((p2 - p1) / 2), 2)
            + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(r.lon - d.lon) / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }
}
