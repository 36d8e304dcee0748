/*
 * Checks TruckRouteClient.getTruckRoute against the stub server's /route path and against handlers
 * swapped in by serve(). A three-stop route comes back as one merged path. Bad input is refused
 * before any request reaches the server. Each kind of bad reply gives its own IOException message.
 * serve() replaces the /route context only while a check runs and then puts RouteStub::route back.
 */
package com.torrelor.driver;

import static com.torrelor.driver.StubFixture.stub;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpHandler;
import com.torrelor.stubs.RouteStub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TruckRouteClientTest {
    /**
     * The stub answers with straight legs, so the merged path should consist of these three
     * points.
     */
    private static final GeoPoint CIKARANG = new GeoPoint(-6.2615, 107.1524);
    private static final GeoPoint BEKASI = new GeoPoint(-6.2383, 106.9756);
    private static final GeoPoint PRIOK = new GeoPoint(-6.1045, 106.8833);

    @Test
    public void threePointsGiveOneMergedPath() throws Exception {
        stub();
        List<GeoPoint> path = TruckRouteClient.getTruckRoute(Arrays.asList(CIKARANG, BEKASI, PRIOK));
        // Two legs of two points each would give four points; keeping the shared middle point once
        // leaves three.
        assertEquals("the shared middle point is not doubled", 3, path.size());
        assertSame(CIKARANG, path.get(0));
        assertSame(BEKASI, path.get(1));
        assertSame(PRIOK, path.get(2));
    }

    @Test
    public void badInputFailsBeforeAnyRequest() throws Exception {
        List<GeoPoint> many = new ArrayList<>();
        // 51 points, one more than the limit of 50 that the message names.
        for (int index = 0; index < 51; index++) many.add(new GeoPoint(-6.0 - index / 100d, 106.8));
        // A one-element array, so the handler lambda can increase the count.
        int[] requests = {0};
        serve(exchange -> {
            requests[0]++;
            exchange.sendResponseHeaders(500, -1);
        }, () -> {
            assertFails("Rute harus memiliki 2 sampai 50 titik.", Arrays.asList(CIKARANG));
            assertFails("Rute harus memiliki 2 sampai 50 titik.", many);
            // Latitude 91 lies outside the valid range of -90 to 90.
            assertFails("Koordinat rute tidak valid.", Arrays.asList(CIKARANG, new GeoPoint(91d, 106.8, 0d)));
        });
        // Zero requests shows that every input check ran before anything was sent.
        assertEquals(0, requests[0]);
    }

    @Test
    public void badRepliesGiveTheirMessages() throws Exception {
        // A non-200 status gives a message with its code, a 200 with status_message gives that
        // text, and the two malformed shapes give the two geometry messages.
        serve(reply(503, "{}"), () -> assertFails("Layanan rute menolak permintaan (503).", Arrays.asList(CIKARANG, PRIOK)));
        serve(reply(200, "{\"status_message\":\"Tidak ada jalur truk\"}"),
            () -> assertFails("Tidak ada jalur truk", Arrays.asList(CIKARANG, PRIOK)));
        serve(reply(200, "{\"trip\":{\"legs\":[{\"shape\":\"~jlyJ_wpuj\"}]}}"),
            () -> assertFails("Geometri rute terpotong atau tidak valid.", Arrays.asList(CIKARANG, PRIOK)));
        serve(reply(200, "{\"trip\":{\"legs\":[{\"shape\":\"~jl yJ\"}]}}"),
            () -> assertFails("Geometri rute tidak valid.", Arrays.asList(CIKARANG, PRIOK)));
    }

    private interface Check {
        void run() throws Exception;
    }

    /**
     * Answers the route path with the test's own handler for the length of the check; the
     * endpoint setting keeps pointing at the stand-in's port.
     */
    private static void serve(HttpHandler handler, Check check) throws Exception {
        // Removed first because HttpServer refuses a second context on a path it already serves.
        stub().http.removeContext("/route");
        stub().http.createContext("/route", handler);
        try {
            check.run();
        } finally {
            // Restoring in finally keeps later tests on the normal route handler even when the
            // check fails.
            stub().http.removeContext("/route");
            stub().http.createContext("/route", RouteStub::route);
        }
    }

    private static HttpHandler reply(int status, String body) {
        return exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        };
    }

    private static void assertFails(String message, List<GeoPoint> points) {
        try {
            TruckRouteClient.getTruckRoute(points);
            fail("expected: " + message);
        } catch (IOException error) {
            assertEquals(message, error.getMessage());
        }
    }

    /**
     * Compares coordinates within 1e-6 rather than object identity.
     */
    private static void assertSame(GeoPoint expected, GeoPoint actual) {
        assertEquals(expected.getLatitude(), actual.getLatitude(), 1e-6);
        assertEquals(expected.getLongitude(), actual.getLongitude(), 1e-6);
    }
}
