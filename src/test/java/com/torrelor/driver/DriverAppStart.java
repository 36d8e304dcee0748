/*
 * Drives the driver screen end to end under Robolectric against the servers named by the system
 * properties. It signs in, enters a shipment and trip, starts GPS, starts the background location
 * service by hand, feeds one GPS location and saves the rendered window as a PNG. Sign-in, route
 * loading and syncing finish on other threads and post their results to the main looper, so each
 * step waits through StubFixture.await before the next. The order matters: the trip fields are
 * filled only after sign-in, and the location is simulated only after the service has subscribed.
 */
package com.torrelor.driver;

import static com.torrelor.driver.StubFixture.await;
import static com.torrelor.driver.StubFixture.button;
import static com.torrelor.driver.StubFixture.context;
import static com.torrelor.driver.StubFixture.message;
import static com.torrelor.driver.StubFixture.noDataNetwork;
import static com.torrelor.driver.StubFixture.tracking;
import static com.torrelor.driver.StubFixture.views;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app here (README, `mvn -q test -Pstart`): NativeDriverActivity under Robolectric,
 * pointed by the profile's settings at the stand-ins of stubs/, which must be running. It does
 * what a driver does with the seed's account and trip and writes the screen to
 * target/driver-screen.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp-hdpi")
public class DriverAppStart {
    @Test
    public void start() throws Exception {
        // Called before the activity is built, so the map sees no data network from its first
        // layout.
        noDataNetwork();
        // Turns on the GPS provider in the shadow location manager, the provider the simulated
        // location below is sent through.
        shadowOf(context().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Granted before the screen opens, so the activity's checks for these permissions succeed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        // setup() runs create, start, resume and makes the window visible, so the views exist and
        // are laid out before they are looked up or drawn.
        ActivityController<NativeDriverActivity> screen = Robolectric.buildActivity(NativeDriverActivity.class).setup();
        Activity activity = screen.get();
        // Fields come in view-tree order: the first two are the sign-in credentials, the third and
        // fourth the shipment and trip codes.
        List<EditText> fields = views(activity, EditText.class);
        fields.get(0).setText("budi@torrelor.test");
        fields.get(1).setText("rahasia123");
        button(activity, "Masuk").performClick();
        // While sign-in runs, the pill shows a text starting with Memuat; any other text means it
        // has finished, whether or not it succeeded.
        await("the sign-in", () -> !message(activity).startsWith("Memuat"));
        fields.get(2).setText("SHP-001");
        fields.get(3).setText("TRIP-7K2");
        button(activity, "Mulai GPS").performClick();
        // Android would start the service from the screen's intent; Robolectric leaves that to us.
        Robolectric.buildService(BackgroundLocationService.class,
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        // The route counts as drawn as soon as the map holds any overlay.
        await("the route", () -> !views(activity, MapView.class).get(0).getOverlays().isEmpty());
        // Waiting for tracking_enabled in the tracking preferences puts the simulated location
        // after the service's subscription.
        await("the service's subscription", () -> tracking().getBoolean("tracking_enabled", false));

        // A GPS location with 8 m accuracy, stamped with the current time.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-6.2383);
        fix.setLongitude(106.9756);
        fix.setAccuracy(8f);
        fix.setTime(System.currentTimeMillis());
        shadowOf(context().getSystemService(LocationManager.class)).simulateLocation(fix);
        // The pill reads GPS aktif once the location has been received and synced.
        await("the synced fix", () -> "GPS aktif".equals(message(activity)));

        // The bitmap takes the decor view's laid-out size; drawing real pixels needs the native
        // graphics mode set on the class.
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory; PNG is lossless, so the
        // quality argument of 100 has no effect.
        try (OutputStream output = new FileOutputStream("target/driver-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("Layar aplikasi: target/driver-screen.png (" + message(activity) + ")");
        // Closing detaches the map, which stops osmdroid's tile threads.
        screen.pause().stop().destroy();
    }
}
