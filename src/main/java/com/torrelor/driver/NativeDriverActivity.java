/*
 * The driver's screen and the app's launcher activity, built in code like DriverRouteMapView. The
 * driver signs in, enters the shipment id and trip code and starts GPS: the trip goes into the
 * service's preferences file and BackgroundLocationService starts in the foreground, while the
 * claimed trip and its truck route are fetched on a background thread and drawn on the map.
 * While the screen is shown, the service's GPS_STATUS broadcasts move the driver marker and fill
 * the map's status pill; refresh and stop are sent to the service as start commands.
 */
package com.torrelor.driver;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.osmdroid.util.GeoPoint;

public final class NativeDriverActivity extends Activity {
    /**
     * The service's preferences file: the screen writes shipment_id and trip_code there and reads
     * back the last saved position.
     */
    private static final String PREFS = "torrelor_driver_tracking";
    private static final int PERMISSION_REQUEST = 1;

    /**
     * Sign-in, trip confirmation and routing block on the network, so they run here one at a
     * time and post their results back with runOnUiThread.
     */
    private final ExecutorService networkExecutor = Executors.newSingleThreadExecutor();
    private EditText email;
    private EditText password;
    private EditText shipmentId;
    private EditText tripCode;
    private DriverRouteMapView map;
    private List<GeoPoint> stops;
    private List<String> stopTitles;
    private List<GeoPoint> route;
    private GeoPoint position;
    private boolean livePosition;
    /**
     * Only the broadcast that carries this id answers the last "Hentikan GPS".
     */
    private String stopRequestId;

    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            double lat = intent.getDoubleExtra("lat", Double.NaN);
            double lng = intent.getDoubleExtra("lng", Double.NaN);
            position = Double.isNaN(lat) || Double.isNaN(lng) ? null : new GeoPoint(lat, lng);
            livePosition = intent.getBooleanExtra("gpsActive", false);
            showMap(false);
            String error = intent.getStringExtra("error");
            if (stopRequestId != null && stopRequestId.equals(intent.getStringExtra("requestId"))) {
                map.setMessage(intent.getBooleanExtra("success", false)
                    ? "GPS dihentikan dan status tersimpan."
                    : "GPS dihentikan, tetapi status belum tersimpan: " + error);
            } else if (error != null) {
                map.setMessage(error);
            } else {
                map.setMessage(livePosition ? "GPS aktif"
                    : intent.getBooleanExtra("tracking", false) ? "GPS aktif - mencari posisi" : "GPS tidak aktif");
            }
        }
    };

    private interface NetworkTask {
        void run() throws IOException;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int padding = Math.round(8 * getResources().getDisplayMetrics().density);
        root.setPadding(padding, padding, padding, padding);

        LinearLayout account = row(root);
        email = field(account, "E-mail Driver", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        password = field(account, "Kata sandi", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        button(account, "Masuk").setOnClickListener(view -> signIn());
        LinearLayout trip = row(root);
        shipmentId = field(trip, "ID Pengiriman", InputType.TYPE_CLASS_TEXT);
        tripCode = field(trip, "Kode Trip", InputType.TYPE_CLASS_TEXT);
        LinearLayout actions = row(root);
        button(actions, "Mulai GPS").setOnClickListener(view -> startGps());
        button(actions, "Perbarui lokasi").setOnClickListener(view -> startService(serviceIntent(BackgroundLocationService.ACTION_REFRESH)));
        button(actions, "Hentikan GPS").setOnClickListener(view -> {
            stopRequestId = UUID.randomUUID().toString();
            startService(serviceIntent(BackgroundLocationService.ACTION_STOP).putExtra("requestId", stopRequestId));
        });

        map = new DriverRouteMapView(this);
        map.setOnRecenter(() -> map.recenter(position));
        root.addView(map, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);

        // Opened again from the launcher or the notification: the stored trip and the last saved
        // position, grey unless the service still reports GPS active.
        SharedPreferences prefs = preferences();
        shipmentId.setText(prefs.getString("shipment_id", ""));
        tripCode.setText(prefs.getString("trip_code", ""));
        float lastLat = prefs.getFloat("last_lat", Float.NaN);
        float lastLng = prefs.getFloat("last_lng", Float.NaN);
        if (!Float.isNaN(lastLat) && !Float.isNaN(lastLng)) {
            position = new GeoPoint(lastLat, lastLng);
            livePosition = prefs.getBoolean("gps_active", false);
            showMap(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(statusReceiver, new IntentFilter("com.torrelor.driver.GPS_STATUS"), Context.RECEIVER_NOT_EXPORTED);
        map.onResume();
    }

    @Override
    protected void onPause() {
        unregisterReceiver(statusReceiver);
        map.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        networkExecutor.shutdown();
        super.onDestroy();
    }

    /**
     * A permission the driver refused ends the start with a message; a granted foreground
     * location moves on to background location, and the last grant starts GPS.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        List<String> missing = missingLocationPermissions();
        for (String permission : permissions) {
            if (missing.contains(permission)) {
                map.setMessage("Izin lokasi sepanjang waktu diperlukan agar GPS Driver dapat berjalan.");
                return;
            }
        }
        startGps();
    }

    private void signIn() {
        String emailText = email.getText().toString().trim();
        String passwordText = password.getText().toString();
        inBackground(() -> {
            DriverFirebaseRest.signIn(this, emailText, passwordText);
            runOnUiThread(() -> map.setMessage("Masuk sebagai Driver berhasil."));
        });
    }

    /**
     * Empty fields are left to the service's own check of the stored trip. The permissions are
     * the ones the service checks, asked in Android's order before anything starts.
     */
    private void startGps() {
        String shipment = shipmentId.getText().toString().trim();
        String code = tripCode.getText().toString().trim();
        preferences().edit().putString("shipment_id", shipment).putString("trip_code", code).apply();
        List<String> missing = missingLocationPermissions();
        if (!missing.isEmpty()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !granted(Manifest.permission.POST_NOTIFICATIONS)) {
                missing.add(Manifest.permission.POST_NOTIFICATIONS);
            }
            requestPermissions(missing.toArray(new String[0]), PERMISSION_REQUEST);
            return;
        }
        startForegroundService(serviceIntent(BackgroundLocationService.ACTION_START));
        map.setMessage("Memuat trip dan rute...");
        inBackground(() -> {
            DriverFirebaseRest.ClaimedTrip trip = DriverFirebaseRest.verifyClaimedTrip(this, shipment, code);
            List<GeoPoint> path = TruckRouteClient.getTruckRoute(trip.stops);
            runOnUiThread(() -> {
                stops = trip.stops;
                stopTitles = trip.titles;
                route = path;
                showMap(true);
                map.setMessage("Rute siap");
            });
        });
    }

    /**
     * Foreground location first; Android 11 and later ignore background location asked together
     * with it.
     */
    private List<String> missingLocationPermissions() {
        List<String> missing = new ArrayList<>();
        if (!granted(Manifest.permission.ACCESS_FINE_LOCATION) && !granted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            missing.add(Manifest.permission.ACCESS_FINE_LOCATION);
            missing.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !granted(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            missing.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }
        return missing;
    }

    private boolean granted(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void inBackground(NetworkTask task) {
        networkExecutor.execute(() -> {
            try {
                task.run();
            } catch (IOException error) {
                runOnUiThread(() -> map.setMessage(error.getMessage()));
            }
        });
    }

    private void showMap(boolean fitRoute) {
        map.setMapData(stops, stopTitles, route, position, livePosition, fitRoute);
    }

    private Intent serviceIntent(String action) {
        return new Intent(this, BackgroundLocationService.class).setAction(action);
    }

    private SharedPreferences preferences() {
        return getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    private LinearLayout row(LinearLayout parent) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        parent.addView(row);
        return row;
    }

    private EditText field(LinearLayout parent, String hint, int inputType) {
        EditText field = new EditText(this);
        field.setHint(hint);
        // Single line first: it replaces the transformation that a password input type sets.
        field.setSingleLine(true);
        field.setInputType(inputType);
        parent.addView(field, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        return field;
    }

    private Button button(LinearLayout parent, String text) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        parent.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        return button;
    }
}
