/*
 * Robolectric tests for BackgroundLocationService, run against the fixture that stub() prepares.
 * Each test signs in through DriverFirebaseRest, writes the trip into the tracking preferences as
 * the screen would, and hands ACTION_START, ACTION_REFRESH or ACTION_STOP to the service through a
 * ServiceController. Fixes come in through the ShadowLocationManager. Results are read back from
 * the shipment's gps map, the tracking preferences and the GPS_STATUS broadcasts. Uploads finish
 * off the test thread, so checks on them poll with await. elapsedNanos grows with every fix a test
 * builds.
 */
package com.torrelor.driver;

import static com.torrelor.driver.StubFixture.announced;
import static com.torrelor.driver.StubFixture.await;
import static com.torrelor.driver.StubFixture.context;
import static com.torrelor.driver.StubFixture.lastStatus;
import static com.torrelor.driver.StubFixture.shipmentGps;
import static com.torrelor.driver.StubFixture.statusBroadcasts;
import static com.torrelor.driver.StubFixture.stub;
import static com.torrelor.driver.StubFixture.tracking;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class BackgroundLocationServiceTest {
    private ShadowLocationManager locations;
    private long elapsedNanos;

    @Before
    public void setUp() throws Exception {
        stub();
        // Fine and background location are granted so a start passes the service's permission
        // check. refusedStartsAndWritesEndTracking revokes background location to see the refusal.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        locations = shadowOf(context().getSystemService(LocationManager.class));
        // Both providers start enabled, and the first test expects a listener on each. Turning
        // both off is how the tests make the service report that Location is off.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    @Test
    public void startSendsFixesAndStopWritesInactive() throws Exception {
        // startTracking has already waited for tracking_enabled, so listeners and the first status
        // exist when the asserts run.
        ServiceController<BackgroundLocationService> service = startTracking("budi@torrelor.test", "TRIP-7K2");
        assertFalse(locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        assertFalse(locations.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
        assertTrue(lastStatus().getBooleanExtra("tracking", false));
        // The notification's tap opens NativeDriverActivity, and its first action sends
        // ACTION_STOP back to the service.
        Notification notification = shadowOf(context().getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals(NativeDriverActivity.class.getName(),
            shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(BackgroundLocationService.ACTION_STOP, shadowOf(notification.actions[0].actionIntent).getSavedIntent().getAction());

        locations.simulateLocation(fix(-6.2, 106.8, System.currentTimeMillis(), 5f));
        // gps returns NaN while lat is absent, so this exact comparison stays false until the
        // PATCH has reached the shipment.
        await("the fix in Firestore", () -> gps("lat") == -6.2);
        assertTrue(shipmentGps().optBoolean("active"));
        assertEquals(106.8, gps("lng"), 0);
        // This fix's upload finishes only after the stop below.
        deliver(fix(-6.2, 106.8, System.currentTimeMillis(), 5f));

        // Start id 2 gives the request id "stop-2", which is how the status that answers this stop
        // is told apart.
        command(service, BackgroundLocationService.ACTION_STOP, 2);
        await("the stop broadcast", () -> "stop-2".equals(lastStatus().getStringExtra("requestId")));
        assertTrue(lastStatus().getBooleanExtra("success", false));
        assertFalse(shipmentGps().optBoolean("active"));
        assertEquals("the last coordinate stays", -6.2, gps("lat"), 0);
        // Running the queued main-looper work lets the service finish removing its notification
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("no notification outlives the stop",
            shadowOf(context().getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    @Test
    public void startAfterStopKeepsTheNewSession() throws Exception {
        ServiceController<BackgroundLocationService> service = Robolectric.buildService(BackgroundLocationService.class);
        // One service instance must receive all five commands, so the sign-in and trip are set up
        // here instead of through startTracking, which builds a new service.
        DriverFirebaseRest.signIn(context(), "budi@torrelor.test", "rahasia123");
        tracking().edit().putString("shipment_id", "SHP-001").putString("trip_code", "TRIP-7K2").commit();
        service.create();
        // The stop comes while the trip is being confirmed, the start after it.
        command(service, BackgroundLocationService.ACTION_START, 1);
        command(service, BackgroundLocationService.ACTION_STOP, 2);
        await("the stop broadcast", () -> "stop-2".equals(lastStatus().getStringExtra("requestId")));
        command(service, BackgroundLocationService.ACTION_START, 3);
        await("tracking", () -> tracking().getBoolean("tracking_enabled", false));

        // The start comes before the stop's inactive write is done: the stop ends only its own
        // start, so the new one keeps the service.
        command(service, BackgroundLocationService.ACTION_STOP, 4);
        command(service, BackgroundLocationService.ACTION_START, 5);
        // The new start's own status may follow the stop's answer within one pass of the looper.
        await("the stop broadcast", () -> statusBroadcasts().stream()
            .anyMatch(status -> "stop-4".equals(status.getStringExtra("requestId"))));
        await("tracking", () -> tracking().getBoolean("tracking_enabled", false));
        // The last stopSelf id is 4, the stop's own start id. Android does not stop a service for
        // an id older than its latest start, so start 5 keeps it running.
        assertEquals(4, shadowOf(service.get()).getStopSelfId());
    }

    /**
     * Every action carries "stop-" plus its start id, though only stop answers are matched on it.
     */
    private static void command(ServiceController<BackgroundLocationService> service, String action, int startId) {
        service.withIntent(new Intent(context(), BackgroundLocationService.class)
            .setAction(action).putExtra("requestId", "stop-" + startId)).startCommand(0, startId);
    }

    @Test
    public void refusedStartsAndWritesEndTracking() throws Exception {
        // An empty trip code is refused. startTracking already waited for an error status, so the
        // message needs no await.
        startTracking("budi@torrelor.test", "");
        assertTrue(announced("Kode Trip Driver tidak tersedia. Masukkan kembali kode Trip."));

        ServiceController<BackgroundLocationService> refused = startTracking("budi@torrelor.test", "TRIP-SALAH");
        await("the refusal", () -> announced("Kode Trip tidak cocok dengan pengiriman ini."));
        await("the service to stop", () -> shadowOf(refused.get()).isStoppedBySelf());
        // The refusal ends only start 1, its own start id.
        assertEquals("a refusal ends only its own start", 1, shadowOf(refused.get()).getStopSelfId());

        // The second account's token has no driver role. startTracking catches the role-mismatch
        // from signIn, and the service then meets the same refusal.
        startTracking("sari@torrelor.test", "TRIP-7K2");
        await("the refusal", () -> announced("Akun ini bukan akun Driver."));
        // With true as the default, this only passes if the service wrote tracking_enabled as
        // false.
        assertFalse(tracking().getBoolean("tracking_enabled", true));

        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        startTracking("budi@torrelor.test", "TRIP-7K2");
        await("the refusal", () -> announced("Nyalakan layanan Lokasi perangkat untuk mengaktifkan GPS."));
        // Only GPS comes back on, and the network provider stays off for the rest of this test.
        // The later start reaches tracking with GPS alone.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // Without background location, the start is refused with the revoked-permission message.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        startTracking("budi@torrelor.test", "TRIP-7K2");
        assertTrue(announced("Izin lokasi dicabut. Aktifkan kembali izin lokasi sepanjang waktu."));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);

        // The shipment is handed to another driver while tracking: the next write is refused.
        ServiceController<BackgroundLocationService> handedOver = startTracking("budi@torrelor.test", "TRIP-7K2");
        await("tracking", () -> tracking().getBoolean("tracking_enabled", false));
        // Reassigning the shipment's driverId makes the next GPS write come back
        // PERMISSION_DENIED, which ends tracking.
        stub().firebase.fields("shipments/SHP-001").getJSONObject("driverId").put("stringValue", "driver-lain");
        try {
            locations.simulateLocation(fix(-6.3, 106.9, System.currentTimeMillis(), 5f));
            await("tracking to end", () -> !tracking().getBoolean("tracking_enabled", true));
            assertTrue(announced("Firebase menolak pembaruan GPS. Periksa sesi Driver dan Firestore Rules."));
            // The refused inactive write posts its status before the service stops itself; run it
            // here, or it reaches the next test and ends that test's start early.
            await("the service to stop", () -> shadowOf(handedOver.get()).isStoppedBySelf());
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // The finally block restores the claim even when an await fails.
            stub().firebase.fields("shipments/SHP-001").getJSONObject("driverId").put("stringValue", "driver-budi");
        }
    }

    @Test
    public void filtersDropOldFutureOutOfOrderAndMuchWorseFixes() throws Exception {
        // Each fix after the first matches one drop case in the test's name. The first accepted
        // fix is at now with 10 m accuracy. 70 s old is dropped. 6 s ahead is dropped. 6 s behind
        // the accepted fix is dropped. 25 m against 10 m is dropped, while 18 m at +2 s later
        // passes.
        startTracking("budi@torrelor.test", "TRIP-7K2");
        long now = System.currentTimeMillis();
        deliver(fix(-6.2, 106.8, now, 10f));
        deliver(fix(-7.0, 107.0, now - 70_000L, 10f));
        deliver(fix(-7.0, 107.0, now + 6_000L, 10f));
        deliver(fix(-7.0, 107.0, now - 6_000L, 10f));
        deliver(fix(-7.0, 107.0, now + 1_000L, 25f));
        // last_lat is stored as a float, so the expected values are float literals.
        assertEquals(-6.2f, tracking().getFloat("last_lat", 0f), 0f);
        deliver(fix(-6.25, 106.85, now + 2_000L, 18f));
        assertEquals(-6.25f, tracking().getFloat("last_lat", 0f), 0f);
    }

    @Test
    public void refreshWatchdogAndLocationOffMarkGps() throws Exception {
        ServiceController<BackgroundLocationService> service = startTracking("budi@torrelor.test", "TRIP-7K2");
        // ACTION_REFRESH must add exactly one more GPS location request on top of those the start
        // made.
        int requests = locations.getLocationRequests(LocationManager.GPS_PROVIDER).size();
        command(service, BackgroundLocationService.ACTION_REFRESH, 2);
        assertEquals(requests + 1, locations.getLocationRequests(LocationManager.GPS_PROVIDER).size());

        locations.simulateLocation(fix(-6.2, 106.8, System.currentTimeMillis(), 5f));
        await("GPS active", () -> active());
        // The last fix was seen more than 90 s before the watchdog's next tick.
        tracking().edit().putLong("gps_last_seen_at", System.currentTimeMillis() - 91_000L).commit();
        // Advancing the main looper by 31 s runs the watchdog's next posted tick. With the last
        // fix 91 s old, that tick marks GPS inactive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        await("GPS inactive after silence", () -> !active());

        locations.simulateLocation(fix(-6.21, 106.81, System.currentTimeMillis(), 5f));
        await("GPS active", () -> active());
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // Switching both providers off marks gps.active false, and the status announces it.
        await("GPS inactive with Location off", () -> !active());
        assertTrue(announced("Nyalakan layanan Lokasi perangkat agar GPS dapat berlanjut."));
    }

    /**
     * Signs in, stores the trip as the screen does and hands the start to the service, as Android
     * would; returns once the start has settled.
     */
    private ServiceController<BackgroundLocationService> startTracking(String email, String tripCode) throws Exception {
        try {
            DriverFirebaseRest.signIn(context(), email, "rahasia123");
        } catch (DriverFirebaseRest.AuthException refused) {
            // The session is kept, so the service meets the same refusal.
            assertEquals("auth/role-mismatch", refused.code);
        }
        // commit, not apply, so the service started next reads the trip at once.
        tracking().edit().putString("shipment_id", "SHP-001").putString("trip_code", tripCode).commit();
        // Only broadcasts after this count are searched for an error, so a refusal from an earlier
        // start is not mistaken for this one.
        int before = statusBroadcasts().size();
        ServiceController<BackgroundLocationService> service = Robolectric.buildService(BackgroundLocationService.class,
            new Intent(context(), BackgroundLocationService.class).setAction(BackgroundLocationService.ACTION_START));
        // Every start built here gets start id 1, which the refusal test checks against
        // getStopSelfId.
        service.create().startCommand(0, 1);
        // A refusal's error may be followed at once by the inactive write's own status.
        await("the start to settle", () -> tracking().getBoolean("tracking_enabled", false)
            || statusBroadcasts().stream().skip(before).anyMatch(status -> status.hasExtra("error")));
        return service;
    }

    /**
     * The location shadow keeps the service's 30 s update interval by elapsed realtime, so each
     * simulated fix comes 31 s after the one before it; the service itself reads only getTime.
     */
    private Location fix(double lat, double lng, long time, float accuracy) {
        elapsedNanos += 31_000_000_000L;
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setElapsedRealtimeNanos(elapsedNanos);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // The service's filters read getTime, so the caller's time decides whether a fix is old,
        // future or out of order.
        location.setTime(time);
        location.setAccuracy(accuracy);
        return location;
    }

    private void deliver(Location location) {
        locations.simulateLocation(location);
        // Idling the main looper lets the service finish handling the fix before the caller reads
        // the preferences.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static double gps(String name) {
        // optDouble gives NaN when the field is absent.
        return shipmentGps().optDouble(name);
    }

    private static boolean active() {
        // optBoolean gives false when the gps map or its active field is absent.
        return shipmentGps().optBoolean("active");
    }
}
