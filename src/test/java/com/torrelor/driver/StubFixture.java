/*
 * Shared helpers for the Robolectric tests. They start one stub server lazily and copy its
 * settings into system properties, and they give access to the app context and its tracking
 * preferences. Other helpers find views, buttons and the status pill in an activity's window and
 * filter the GPS_STATUS broadcasts sent so far. await polls the main looper until a condition
 * holds. The server field is static, so every test class in one JVM reuses the same server and
 * port.
 */
package com.torrelor.driver;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.torrelor.stubs.DriverStubServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * The stand-in server of stubs/, started once for all tests and named by the settings before any
 * app class reads them, plus the waits that the app's background threads need.
 */
final class StubFixture {
    /**
     * Started on first use and never stopped, so its port stays valid for the whole run.
     */
    private static DriverStubServer server;

    private StubFixture() {}

    /**
     * synchronized so two callers cannot both start a server; port 0 takes any free port, and the
     * properties are set only on that first start.
     */
    static synchronized DriverStubServer stub() throws Exception {
        if (server == null) {
            server = DriverStubServer.start(0, "stubs/seed.json");
            server.settings().forEach(System::setProperty);
        }
        return server;
    }

    /**
     * The gps map of the seed's shipment as the stand-in holds it, with plain values.
     */
    static JSONObject shipmentGps() {
        try {
            // Firestore's REST format wraps a map as mapValue.fields, where each field is an
            // object holding one typed key, such as doubleValue.
            JSONObject fields = stub().firebase.fields("shipments/SHP-001").getJSONObject("gps").getJSONObject("mapValue").getJSONObject("fields");
            JSONObject plain = new JSONObject();
            for (java.util.Iterator<String> names = fields.keys(); names.hasNext(); ) {
                String name = names.next();
                JSONObject value = fields.getJSONObject(name);
                // Takes the value under the field's single type key, so a field of the form
                // doubleValue: -6.2 becomes -6.2.
                plain.put(name, value.get(value.keys().next()));
            }
            return plain;
        } catch (Exception error) {
            throw new AssertionError(error);
        }
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences tracking() {
        return context().getSharedPreferences("torrelor_driver_tracking", Context.MODE_PRIVATE);
    }

    /**
     * Keeps osmdroid from fetching tiles: it asks for none while the device has no data network.
     */
    static void noDataNetwork() {
        shadowOf(context().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    /**
     * Every GPS_STATUS broadcast the application has sent so far, in the order they were sent.
     */
    static List<Intent> statusBroadcasts() {
        List<Intent> statuses = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.torrelor.driver.GPS_STATUS".equals(intent.getAction())) statuses.add(intent);
        }
        return statuses;
    }

    static boolean announced(String error) {
        for (Intent status : statusBroadcasts()) {
            if (error.equals(status.getStringExtra("error"))) return true;
        }
        return false;
    }

    static Intent lastStatus() {
        List<Intent> statuses = statusBroadcasts();
        // Returns an empty Intent when none was sent, so callers can read extras without a null
        // check.
        return statuses.isEmpty() ? new Intent() : statuses.get(statuses.size() - 1);
    }

    static <T extends View> List<T> views(Activity activity, Class<T> type) {
        return views(activity.getWindow().getDecorView(), type);
    }

    /**
     * Depth-first, with the parent before its children, so an index such as fields.get(2) follows
     * the layout order.
     */
    private static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                found.addAll(views(((ViewGroup) view).getChildAt(index), type));
            }
        }
        return found;
    }

    static Button button(Activity activity, String text) {
        for (Button button : views(activity, Button.class)) {
            // contentEquals compares the button's CharSequence text without turning it into a
            // String.
            if (text.contentEquals(button.getText())) return button;
        }
        throw new AssertionError("no button " + text);
    }

    /**
     * The text of the map's status pill.
     */
    static String message(Activity activity) {
        // Child 1 of DriverRouteMapView is the pill's TextView.
        return ((TextView) views(activity, DriverRouteMapView.class).get(0).getChildAt(1)).getText().toString();
    }

    /**
     * Runs the main looper until the condition holds, since results from the network threads are
     * posted there.
     */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Ten seconds in nanoseconds, measured with nanoTime, which does not jump with the wall
        // clock.
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (System.nanoTime() < deadline) {
            // Idles first so results already posted are handled before the condition is read; the
            // sleep gives the network threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("Timed out waiting for " + what);
    }
}
