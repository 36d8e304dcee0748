/*
 * Exercises NativeDriverActivity and DriverRouteMapView under Robolectric, with the stub server
 * running and no data network. Sign-in followed by Mulai GPS starts the location service and draws
 * the trip's route. GPS_STATUS broadcasts update the status pill and the driver's marker, and
 * stored tracking preferences refill a reopened screen. The map view swaps its overlays and camera
 * each time setMapData is called again. Every activity is opened through show(), which records its
 * controller so closeScreens can tear it down after each test, and marker titles read in overlay
 * order tell what the map shows.
 */
package com.torrelor.driver;

import static com.torrelor.driver.StubFixture.await;
import static com.torrelor.driver.StubFixture.button;
import static com.torrelor.driver.StubFixture.context;
import static com.torrelor.driver.StubFixture.message;
import static com.torrelor.driver.StubFixture.noDataNetwork;
import static com.torrelor.driver.StubFixture.stub;
import static com.torrelor.driver.StubFixture.tracking;
import static com.torrelor.driver.StubFixture.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NativeDriverActivityTest {
    /**
     * Controllers of the activities opened by show() in the current test, destroyed in
     * closeScreens.
     */
    private final List<ActivityController<? extends Activity>> shown = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Starts the stub server on first use and sets its system properties before any activity
        // reads them.
        stub();
        noDataNetwork();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS);
    }

    @Test
    public void signInAndStartGpsStartsTheServiceAndDrawsTheRoute() throws Exception {
        Activity activity = show(NativeDriverActivity.class);
        List<EditText> fields = views(activity, EditText.class);
        fields.get(0).setText("budi@torrelor.test");
        fields.get(1).setText("rahasia123");
        button(activity, "Masuk").performClick();
        await("the sign-in", () -> "Masuk sebagai Driver berhasil.".equals(message(activity)));
        fields.get(2).setText("SHP-001");
        fields.get(3).setText("TRIP-7K2");
        button(activity, "Mulai GPS").performClick();

        // Robolectric records started services instead of running them, so the start intent itself
        // is checked.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BackgroundLocationService.class.getName(), started.getComponent().getClassName());
        assertEquals(BackgroundLocationService.ACTION_START, started.getAction());
        assertEquals("SHP-001", tracking().getString("shipment_id", ""));
        assertEquals("TRIP-7K2", tracking().getString("trip_code", ""));

        // The pill reads Rute siap once the route has been loaded from the route endpoint and
        // drawn.
        await("the route", () -> "Rute siap".equals(message(activity)));
        List<Overlay> overlays = map(activity).getOverlays();
        // The route polyline is the first overlay, below the markers. The seed's trip has three
        // stops, so the polyline has three points, the last at latitude -6.1045.
        Polyline route = (Polyline) overlays.get(0);
        assertEquals(3, route.getActualPoints().size());
        assertEquals(-6.1045, route.getActualPoints().get(2).getLatitude(), 1e-6);
        assertEquals(Arrays.asList("Gudang Cikarang", "Depo Bekasi", "Pelabuhan Tanjung Priok"), titles(overlays));
    }

    @Test
    public void statusAndStopBroadcastsReachTheScreen() throws Exception {
        Activity activity = show(NativeDriverActivity.class);
        // A status broadcast carrying both a position and an error: the pill shows the error text,
        // and the driver's marker is placed at the position.
        context().sendBroadcast(new Intent("com.torrelor.driver.GPS_STATUS").setPackage(context().getPackageName())
            .putExtra("lat", -6.2).putExtra("lng", 106.8).putExtra("gpsActive", true)
            .putExtra("error", "GPS tidak mengirim lokasi baru. Panel menampilkan posisi terakhir."));
        // Broadcast receivers run on the main looper, so it is idled before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("GPS tidak mengirim lokasi baru. Panel menampilkan posisi terakhir.", message(activity));
        assertEquals(Arrays.asList("Posisi GPS aktif Driver"), titles(map(activity).getOverlays()));
        // Panning far away first lets the recentre show up as a change of the map centre.
        map(activity).getController().setCenter(new GeoPoint(-7.5, 110.4));
        // Child 2 of DriverRouteMapView is the recentre control; child 0 is the map and child 1
        // the status pill.
        views(activity, DriverRouteMapView.class).get(0).getChildAt(2).performClick();
        // Two seconds of looper time let the camera animation finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("recentered on the driver", -6.2, map(activity).getMapCenter().getLatitude(), 0.01);

        button(activity, "Perbarui lokasi").performClick();
        assertEquals(BackgroundLocationService.ACTION_REFRESH,
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());

        // The stop intent carries a requestId. A broadcast answering that id with success false
        // makes the screen say that GPS stopped but its status was not saved, followed by the
        // error.
        button(activity, "Hentikan GPS").performClick();
        Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BackgroundLocationService.ACTION_STOP, stop.getAction());
        context().sendBroadcast(new Intent("com.torrelor.driver.GPS_STATUS").setPackage(context().getPackageName())
            .putExtra("requestId", stop.getStringExtra("requestId")).putExtra("success", false)
            .putExtra("error", "Sesi Driver berakhir."));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("GPS dihentikan, tetapi status belum tersimpan: Sesi Driver berakhir.", message(activity));
    }

    @Test
    public void reopenedScreenShowsTheStoredTripAndLastPosition() {
        // Only preferences are written, with no server call, so the restored fields and the
        // last-position marker can come only from them.
        tracking().edit().putString("shipment_id", "SHP-001").putString("trip_code", "TRIP-7K2")
            .putFloat("last_lat", -6.2f).putFloat("last_lng", 106.8f).commit();
        Activity activity = show(NativeDriverActivity.class);
        List<EditText> fields = views(activity, EditText.class);
        assertEquals("SHP-001", fields.get(2).getText().toString());
        assertEquals("TRIP-7K2", fields.get(3).getText().toString());
        assertEquals(Arrays.asList("Posisi GPS terakhir Driver"), titles(map(activity).getOverlays()));
    }

    @Test
    public void routeMapReplacesItsOverlaysAndKeepsThePanAfterTheFirstFit() {
        // Attached to a shown window, so the posted camera fits run.
        Activity host = show(Activity.class);
        DriverRouteMapView view = new DriverRouteMapView(host);
        host.setContentView(view);
        MapView map = (MapView) view.getChildAt(0);
        List<GeoPoint> stops = Arrays.asList(new GeoPoint(-6.26, 107.15), new GeoPoint(-6.24, 106.98), new GeoPoint(-6.10, 106.88));
        // Three stops with two titles: the empty second title falls back to Titik perjalanan 2,
        // the missing third falls back to Tujuan utama, and the driver's marker comes last.
        view.setMapData(stops, Arrays.asList("Gudang", ""), stops, new GeoPoint(-6.2, 107.0), true, false);
        assertEquals(Arrays.asList("Gudang", "Titik perjalanan 2", "Tujuan utama", "Posisi GPS aktif Driver"), titles(map.getOverlays()));
        assertTrue(map.getOverlays().get(0) instanceof Polyline);
        // With no titles, route or driver, the two stops become Titik muat utama and Tujuan utama
        // and nothing else is drawn, so the earlier overlays were replaced, not added to.
        view.setMapData(stops.subList(0, 2), null, null, null, false, false);
        assertEquals(Arrays.asList("Titik muat utama", "Tujuan utama"), titles(map.getOverlays()));
        assertEquals(2, map.getOverlays().size());

        // The camera was already fitted by the first calls. After that, a call whose last argument
        // is false keeps the driver's pan at -7.5, while true fits the camera to the route again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        map.getController().setCenter(new GeoPoint(-7.5, 110.4));
        view.setMapData(stops, null, stops, null, false, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("the driver's pan stays", -7.5, map.getMapCenter().getLatitude(), 0.01);
        view.setMapData(stops, null, stops, null, false, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue("the fit moves back to the route", map.getMapCenter().getLatitude() > -6.3);
        // The driver alone: one point, so the map centres on it at zoom 13.
        view.setMapData(null, null, null, new GeoPoint(-6.2, 107.0), true, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(13d, map.getZoomLevelDouble(), 0);

        // A blank message leaves Rute siap in the pill.
        view.setMessage("  ");
        assertEquals("Rute siap", ((TextView) view.getChildAt(1)).getText().toString());
    }

    /**
     * Closing the screens detaches their maps, which stops osmdroid's tile threads before the
     * next test brings the default data network back.
     */
    @After
    public void closeScreens() {
        for (ActivityController<? extends Activity> screen : shown) {
            screen.pause().stop().destroy();
        }
    }

    /**
     * The controller is kept, so closeScreens can destroy the activity after the test.
     */
    private <T extends Activity> T show(Class<T> type) {
        ActivityController<T> screen = Robolectric.buildActivity(type).setup();
        shown.add(screen);
        return screen.get();
    }

    private static MapView map(Activity activity) {
        return views(activity, MapView.class).get(0);
    }

    /**
     * Only markers carry titles; the polyline and other overlays are skipped, so the list holds
     * the markers in drawing order.
     */
    private static List<String> titles(List<Overlay> overlays) {
        List<String> titles = new ArrayList<>();
        for (Overlay overlay : overlays) {
            if (overlay instanceof Marker) titles.add(((Marker) overlay).getTitle());
        }
        return titles;
    }
}
