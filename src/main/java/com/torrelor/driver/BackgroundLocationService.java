/*
 * Runs a foreground location service. It first confirms the stored shipment and trip code through
 * DriverFirebaseRest, then subscribes to the GPS and network providers, filters each fix, saves
 * the latest coordinate in a private SharedPreferences file and uploads it on a single background
 * thread. Control enters through onStartCommand with start, refresh or stop actions. Verification
 * and uploads run on networkExecutor, and most results are posted back to the main looper. Each
 * state change is written to the preferences and announced in a package-only GPS_STATUS broadcast
 * built from them. A repeating watchdog marks the signal lost when fixes stop, and stopping or
 * failing clears tracking, removes updates and writes an inactive state before stopSelf.
 */
package com.torrelor.driver;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Binding is not supported because onBind returns null, so every interaction arrives as a start
 * command with one of the three actions below.
 */
public final class BackgroundLocationService extends Service {
    /**
     * onStartCommand compares these with equals, so an intent with any other action or no action
     * at all is handled like ACTION_START.
     */
    static final String ACTION_START = "com.torrelor.driver.START_GPS";
    static final String ACTION_REFRESH = "com.torrelor.driver.REFRESH_GPS";
    static final String ACTION_STOP = "com.torrelor.driver.STOP_GPS";
    /**
     * All state shared by the service, the watchdog and the status broadcasts lives in this file;
     * shipment_id and trip_code are read here but never written by this class.
     */
    private static final String PREFS = "torrelor_driver_tracking";
    private static final String CHANNEL_ID = "driver_location";
    /**
     * startForeground and updateNotification share this id, so every status update replaces the
     * foreground notification rather than adding a second one.
     */
    private static final int NOTIFICATION_ID = 2301;
    private static final String TAG = "TorrelorDriverGps";

    /**
     * Verification, uploads and inactive writes run one at a time in submission order, so an
     * inactive write queued after a location upload is sent after it.
     */
    private final ExecutorService networkExecutor = Executors.newSingleThreadExecutor();
    /**
     * Brings executor results back to the main thread and schedules the watchdog, which keeps
     * listener callbacks and flag changes on one thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private LocationManager locationManager;
    private LocationListener locationListener;
    /**
     * Set by stopTracking, failStart and onDestroy and cleared by each accepted start command;
     * late callbacks check it and return without acting.
     */
    private boolean stopped;
    /**
     * True from the moment verification is queued until requestLocationUpdates or failStart runs,
     * so repeated start commands do not queue a second verification.
     */
    private boolean startValidationPending;
    /**
     * True only once at least one provider accepted the subscription; removeLocationUpdates and
     * the refresh paths rely on it.
     */
    private boolean locationUpdatesRequested;
    /**
     * Remembers a refresh that arrived before updates were running so it can be served once they
     * start.
     */
    private boolean pendingLocationRefresh;
    /**
     * The newest start id; a delayed stopSelf passes the one current when it was asked for, so a
     * start that arrives in between keeps the service.
     */
    private int latestStartId;

    /**
     * Fixes more than 60 s older than the device clock are rejected in onLocation.
     */
    private static final long MAX_LOCATION_AGE_MS = 60_000L;
    /**
     * Used twice: fixes up to 5 s in the future are accepted, and two fixes within 5 s of each
     * other count as the same moment.
     */
    private static final long LOCATION_TIME_TOLERANCE_MS = 5_000L;
    private static final long GPS_WATCHDOG_INTERVAL_MS = 30_000L;
    /**
     * With 30 s ticks, a silence is detected on the first tick more than 90 s after the last fix,
     * so between 90 and 120 s later.
     */
    private static final long GPS_STALE_AFTER_MS = 90_000L;

    /**
     * Reposts itself every 30 s; returning early ends the chain, which only requestLocationUpdates
     * starts again. Because markGpsSignalLost clears gps_active, it fires once per silence until
     * onLocation sets gps_active again.
     */
    private final Runnable locationWatchdog = new Runnable() {
        @Override
        public void run() {
            if (stopped || !preferences().getBoolean("tracking_enabled", false)) return;
            SharedPreferences prefs = preferences();
            long lastSeen = prefs.getLong("gps_last_seen_at", 0L);
            // Example: last seen at 100000 and now 190001 gives 90001 > 90000, so the signal is
            // marked lost; a lastSeen of 0 means no fix yet and never triggers.
            if (prefs.getBoolean("gps_active", false)
                && lastSeen > 0L
                && System.currentTimeMillis() - lastSeen > GPS_STALE_AFTER_MS) {
                // Only the GPS state changes; the last saved coordinate is kept.
                markGpsSignalLost();
            }
            mainHandler.postDelayed(this, GPS_WATCHDOG_INTERVAL_MS);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = getSystemService(LocationManager.class);
        // One listener serves both the periodic subscription and single updates, so removeUpdates
        // with it cancels all of them.
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                onLocation(location);
            }

            @Override
            public void onProviderEnabled(String provider) {
                // Only GPS and network providers matter; any other provider name is ignored.
                if (!isLocationProvider(provider) || stopped) return;
                updateNotification("Lokasi aktif - mencari posisi");
                broadcastStatus(null, null, null);
                // Asks for an immediate fix only when the subscription is already running, rather
                // than waiting up to 30 s for the next periodic update.
                if (locationUpdatesRequested) requestCurrentLocation();
            }

            @Override
            public void onProviderDisabled(String provider) {
                if (!isLocationProvider(provider)) return;
                onLocationProviderDisabled();
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                // Provider availability is already handled by onProviderEnabled/onProviderDisabled.
            }
        };
        // The channel is created before any start command so startForeground can use CHANNEL_ID.
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        latestStartId = startId;
        // A null intent comes from a sticky restart and is treated as a start, subject to the
        // tracking_enabled check below.
        String action = intent == null ? ACTION_START : intent.getAction();
        if (ACTION_STOP.equals(action)) {
            // A stop sent from the notification action carries no requestId, so the final
            // broadcast has none either.
            stopTracking(intent == null ? null : intent.getStringExtra("requestId"));
            return START_NOT_STICKY;
        }
        // START_STICKY may restart the process without the original intent. Without a
        // previously enabled tracking flag there is nothing safe to recover, so stop.
        SharedPreferences prefs = preferences();
        if (intent == null && !prefs.getBoolean("tracking_enabled", false)) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // Recorded before the branches below so the refresh is not lost whether verification is
        // pending or about to be queued.
        if (ACTION_REFRESH.equals(action)) pendingLocationRefresh = true;
        // Clears a stop left by an earlier failStart or stopTracking so callbacks from this new
        // start are not ignored.
        stopped = false;
        // Go foreground first. Validation then runs off the main thread, and GPS starts
        // only after the claimed trip has been confirmed.
        try {
            startAsForeground();
        } catch (RuntimeException error) {
            failStart("Android tidak dapat menampilkan notifikasi GPS.");
            return START_NOT_STICKY;
        }
        // Example: a second START while verification runs does nothing; a REFRESH while updates
        // run asks for a live read now; a REFRESH during verification leaves the flag for
        // requestLocationUpdates to serve.
        if (startValidationPending || locationUpdatesRequested) {
            if (pendingLocationRefresh && locationUpdatesRequested) {
                pendingLocationRefresh = false;
                requestCurrentLocation();
            }
        } else {
            validateTripAndStart();
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Set first so callbacks already posted to mainHandler return early instead of requesting
        // updates on a destroyed service.
        stopped = true;
        mainHandler.removeCallbacks(locationWatchdog);
        removeLocationUpdates();
        // shutdown accepts no new tasks but lets tasks already queued run, so a pending inactive
        // write can still complete.
        networkExecutor.shutdown();
        super.onDestroy();
    }

    /**
     * Checks the stored trip and permissions on the main thread and runs the network check on the
     * executor; any IOException from verification ends the start with its message.
     */
    private void validateTripAndStart() {
        final SharedPreferences prefs = preferences();
        final String shipmentId = prefs.getString("shipment_id", "");
        final String tripCode = prefs.getString("trip_code", "");
        if (shipmentId.isEmpty() || tripCode.isEmpty()) {
            failStart("Kode Trip Driver tidak tersedia. Masukkan kembali kode Trip.");
            return;
        }
        if (!hasLocationPermissions()) {
            failStart("Izin lokasi dicabut. Aktifkan kembali izin lokasi sepanjang waktu.");
            return;
        }
        // Set before queuing so a start command that arrives during the network call does not
        // queue another verification.
        startValidationPending = true;
        networkExecutor.execute(() -> {
            try {
                // Confirm the claimed trip before requesting Android location updates.
                DriverFirebaseRest.verifyClaimedTrip(this, shipmentId, tripCode);
                // Posted to the main thread so the subscription and the flags it sets are handled
                // on the same thread as the listener.
                mainHandler.post(() -> requestLocationUpdates(shipmentId));
            } catch (IOException error) {
                mainHandler.post(() -> failStart(error.getMessage()));
            }
        });
    }

    private boolean isLocationProvider(String provider) {
        return LocationManager.GPS_PROVIDER.equals(provider)
            || LocationManager.NETWORK_PROVIDER.equals(provider);
    }

    /**
     * Returns GPS before network; the list is empty when there is no LocationManager, both
     * providers are off, or their status cannot be read.
     */
    private List<String> enabledLocationProviders() {
        List<String> providers = new ArrayList<>();
        if (locationManager == null) return providers;
        addEnabledProvider(providers, LocationManager.GPS_PROVIDER);
        addEnabledProvider(providers, LocationManager.NETWORK_PROVIDER);
        return providers;
    }

    private void addEnabledProvider(List<String> providers, String provider) {
        try {
            if (locationManager.isProviderEnabled(provider)) providers.add(provider);
        } catch (SecurityException error) {
            // A provider whose status cannot be read is treated as disabled rather than failing
            // the whole start.
            Log.w(TAG, "Status provider lokasi tidak dapat diperiksa: " + provider, error);
        }
    }

    private void requestLocationUpdates(String shipmentId) {
        // A stop may have arrived while verification was on the network, so the start is dropped
        // here without touching providers; the pending flag is cleared first so a later start
        // verifies again.
        startValidationPending = false;
        if (stopped) return;
        // Permission is checked again because it may have been revoked during the network call.
        if (!hasLocationPermissions()) {
            failStart("Izin lokasi dicabut sebelum GPS dapat dimulai.");
            return;
        }
        try {
            List<String> providers = enabledLocationProviders();
            if (providers.isEmpty()) {
                failStart("Nyalakan layanan Lokasi perangkat untuk mengaktifkan GPS.");
                return;
            }
            boolean requestStarted = false;
            for (String provider : providers) {
                try {
                    // Request every enabled provider; one failing provider does not stop the others.
                    locationManager.requestLocationUpdates(
                        provider,
                        30_000L,
                        0f,
                        locationListener,
                        Looper.getMainLooper()
                    );
                    requestStarted = true;
                } catch (SecurityException | IllegalArgumentException error) {
                    Log.w(TAG, "Provider lokasi tidak dapat digunakan: " + provider, error);
                }
            }
            if (!requestStarted) {
                failStart("GPS dan lokasi jaringan tidak dapat dimulai. Periksa izin dan layanan Lokasi perangkat.");
                return;
            }
            locationUpdatesRequested = true;
            // tracking_enabled is set only here, after a provider accepted the subscription; the
            // watchdog, onLocation and refreshes all check it.
            preferences().edit().putBoolean("tracking_enabled", true).apply();
            // Removing before posting ensures only one watchdog chain runs even when updates are
            // requested again.
            mainHandler.removeCallbacks(locationWatchdog);
            mainHandler.postDelayed(locationWatchdog, GPS_WATCHDOG_INTERVAL_MS);
            updateNotification("Lokasi aktif - menunggu pembaruan");
            broadcastStatus(null, null, null);
            // Serve a refresh that was requested while validation was still pending.
            if (pendingLocationRefresh) {
                pendingLocationRefresh = false;
                requestCurrentLocation();
            }
        } catch (SecurityException | IllegalArgumentException error) {
            failStart("Izin lokasi tidak tersedia. Aktifkan izin lokasi sepanjang waktu.");
        }
    }

    /**
     * One-shot read from every enabled provider; each result goes through onLocation, so the same
     * age and accuracy filters apply as for periodic fixes.
     */
    private void requestCurrentLocation() {
        if (stopped || !preferences().getBoolean("tracking_enabled", false)) return;
        if (locationManager == null) {
            broadcastStatus(null, null, "Layanan Lokasi perangkat tidak aktif.");
            return;
        }
        List<String> providers = enabledLocationProviders();
        if (providers.isEmpty()) {
            broadcastStatus(null, null, "Layanan Lokasi perangkat tidak aktif.");
            return;
        }
        boolean requestStarted = false;
        for (String provider : providers) {
            try {
                // Ask for a live read instead of waiting for the next periodic update.
                // The regular location subscription remains active.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // On Android 11 and later the result is posted to the main handler; a null
                    // location means the provider found no fix in time, which only updates the
                    // status.
                    locationManager.getCurrentLocation(provider, null, command -> mainHandler.post(command), location -> {
                        if (location != null) {
                            onLocation(location);
                            return;
                        }
                        updateNotification("Lokasi aktif - masih mencari koordinat");
                        broadcastStatus(null, null, null);
                    });
                } else {
                    // Older versions deliver the single fix to the shared listener, which also
                    // calls onLocation.
                    locationManager.requestSingleUpdate(provider, locationListener, Looper.getMainLooper());
                }
                requestStarted = true;
            } catch (SecurityException | IllegalArgumentException error) {
                Log.w(TAG, "Permintaan lokasi gagal untuk provider: " + provider, error);
            }
        }
        if (!requestStarted) {
            // Report the failure instead of dropping the request silently.
            Log.e(TAG, "Permintaan lokasi perangkat tidak dapat dilakukan.");
            broadcastStatus(null, null, "Izin atau layanan lokasi perangkat tidak tersedia untuk permintaan lokasi.");
        }
    }

    /**
     * If the other provider is still on, tracking continues and only a status and an immediate
     * read are issued. Only when both are off is the state marked inactive, first locally and then
     * remotely.
     */
    private void onLocationProviderDisabled() {
        if (stopped || !preferences().getBoolean("tracking_enabled", false)) return;
        if (!enabledLocationProviders().isEmpty()) {
            broadcastStatus(null, null, null);
            if (locationUpdatesRequested) requestCurrentLocation();
            return;
        }
        final String shipmentId = preferences().getString("shipment_id", "");
        // Do not expose the last coordinate as if it were still valid while the
        // OS location service is unavailable.
        preferences().edit()
            .putBoolean("gps_active", false)
            .putLong("gps_updated_at", System.currentTimeMillis())
            .apply();
        updateNotification("Layanan Lokasi dimatikan pada perangkat");
        broadcastStatus(null, null, "Nyalakan layanan Lokasi perangkat agar GPS dapat berlanjut.");
        // Without a shipment id there is no remote record to mark inactive.
        if (shipmentId.isEmpty()) return;
        networkExecutor.execute(() -> {
            try {
                DriverFirebaseRest.writeGpsInactive(this, shipmentId);
                preferences().edit()
                    .putLong("gps_synced_at", System.currentTimeMillis())
                    .remove("gps_sync_error_message")
                    .apply();
                mainHandler.post(() -> broadcastStatus(null, null, null));
            } catch (IOException error) {
                Log.e(TAG, "Status GPS yang dimatikan tidak dapat disinkronkan.", error);
                preferences().edit().putString("gps_sync_error_message", error.getMessage()).apply();
                mainHandler.post(() -> broadcastStatus(null, null, error.getMessage()));
            }
        });
    }

    /**
     * Clears gps_active and records an error message but keeps last_lat and last_lng, so
     * broadcasts still show the last position. A successful inactive write or the next accepted
     * fix removes the message.
     */
    private void markGpsSignalLost() {
        SharedPreferences prefs = preferences();
        final String shipmentId = prefs.getString("shipment_id", "");
        prefs.edit()
            .putBoolean("gps_active", false)
            .putString("gps_sync_error_message", "Tidak ada pembaruan koordinat GPS dalam 90 detik.")
            .apply();
        updateNotification("GPS hilang - mengirim posisi terakhir");
        broadcastStatus(null, null, "GPS tidak mengirim lokasi baru. Panel menampilkan posisi terakhir.");
        if (shipmentId.isEmpty()) return;
        networkExecutor.execute(() -> {
            try {
                DriverFirebaseRest.writeGpsInactive(this, shipmentId);
                prefs.edit()
                    .putLong("gps_synced_at", System.currentTimeMillis())
                    .remove("gps_sync_error_message")
                    .apply();
                mainHandler.post(() -> broadcastStatus(null, null, null));
            } catch (IOException error) {
                Log.e(TAG, "Status GPS hilang gagal disinkronkan.", error);
                prefs.edit().putString("gps_sync_error_message", error.getMessage()).apply();
                mainHandler.post(() -> broadcastStatus(null, null, error.getMessage()));
            }
        });
    }

    /**
     * Drops fixes that are too old, from the future, out of order, or clearly worse than a fix
     * from the same moment. Accepted fixes are saved locally, broadcast, then uploaded on the
     * executor.
     */
    private void onLocation(Location location) {
        if (stopped || !preferences().getBoolean("tracking_enabled", false)) return;
        long now = System.currentTimeMillis();
        long fixTime = location.getTime();
        // Example with now = 1,000,000: a fix at 1,006,000 is in the future beyond 5 s, and one at
        // 930,000 is 70 s old; both are dropped.
        if (fixTime <= 0L || fixTime > now + LOCATION_TIME_TOLERANCE_MS
            || now - fixTime > MAX_LOCATION_AGE_MS) {
            Log.w(TAG, "Abaikan koordinat GPS/jaringan yang sudah kedaluwarsa.");
            return;
        }
        SharedPreferences prefs = preferences();
        long previousFixTime = prefs.getLong("gps_fix_time", 0L);
        // -1 marks unknown accuracy and disables the accuracy comparison below.
        float accuracyMeters = location.hasAccuracy() && Float.isFinite(location.getAccuracy())
            ? location.getAccuracy()
            : -1f;
        float previousAccuracyMeters = prefs.getFloat("gps_accuracy_m", -1f);
        // Example: previous fix at 500,000 and new at 490,000 gives 490,000 < 495,000, so the late
        // out-of-order fix is ignored.
        if (previousFixTime > 0L && fixTime < previousFixTime - LOCATION_TIME_TOLERANCE_MS) return;
        // For two fixes within 5 s, the new one is dropped if its accuracy radius is more than
        // double; with a previous 10 m, 25 m is dropped and 18 m is kept.
        if (previousFixTime > 0L
            && Math.abs(fixTime - previousFixTime) <= LOCATION_TIME_TOLERANCE_MS
            && accuracyMeters >= 0f
            && previousAccuracyMeters >= 0f
            && accuracyMeters > previousAccuracyMeters * 2f) {
            return;
        }

        final double latitude = location.getLatitude();
        final double longitude = location.getLongitude();
        // Speed arrives in m/s; times 3.6 gives km/h, e.g. 12.5 m/s becomes 45, and a missing
        // speed is sent as 0.
        int speedKmh = location.hasSpeed()
            ? Math.round(location.getSpeed() * 3.6f)
            : 0;
        final boolean hasHeading = location.hasBearing();
        // -1 stands for no bearing in preferences, while the upload receives hasHeading
        // separately.
        final int heading = hasHeading ? Math.round(location.getBearing()) : -1;

        final String shipmentId = preferences().getString("shipment_id", "");
        // Without a shipment id the fix is neither stored nor uploaded, so the watchdog sees no
        // new gps_last_seen_at.
        if (shipmentId.isEmpty()) return;

        // gps_updated_at and gps_last_seen_at use the receive time, while gps_fix_time keeps the
        // fix time used for ordering; coordinates are stored as float, but the upload sends the
        // double values.
        prefs.edit()
            .putBoolean("gps_active", true)
            .putFloat("last_lat", (float) latitude)
            .putFloat("last_lng", (float) longitude)
            .putInt("last_speed", speedKmh)
            .putInt("last_heading", heading)
            .putLong("gps_updated_at", now)
            .putLong("gps_last_seen_at", now)
            .putLong("gps_fix_time", fixTime)
            .putFloat("gps_accuracy_m", accuracyMeters)
            .putString("gps_provider", location.getProvider() == null ? "" : location.getProvider())
            .remove("gps_sync_error_message")
            .apply();
        broadcastStatus(null, location, null);
        updateNotification("Lokasi aktif - pembaruan berjalan");

        // Uploads wait behind any earlier task on the single executor, so fixes reach Firestore in
        // the order accepted.
        networkExecutor.execute(() -> {
            try {
                DriverFirebaseRest.writeGpsUpdate(
                    this,
                    shipmentId,
                    latitude,
                    longitude,
                    speedKmh,
                    heading,
                    hasHeading
                );
                preferences().edit()
                    .putLong("gps_synced_at", System.currentTimeMillis())
                    .remove("gps_sync_error_message")
                    .apply();
                mainHandler.post(() -> {
                    broadcastStatus(null, location, null);
                    updateNotification("Lokasi tersinkron ke Admin & Klien");
                });
            } catch (IOException error) {
                Log.e(TAG, "Lokasi gagal disinkronkan ke Firestore.", error);
                preferences().edit().putString("gps_sync_error_message", error.getMessage()).apply();
                broadcastStatus(null, null, error.getMessage());
                updateNotification("Lokasi tersimpan - sinkronisasi menunggu jaringan");
                // Only these three error codes end tracking; any other IOException keeps tracking
                // running and the next fix uploads again.
                if (error instanceof DriverFirebaseRest.AuthException authError) {
                    String code = authError.code;
                    if ("firebase/PERMISSION_DENIED".equals(code)
                        || "auth/session-expired".equals(code)
                        || "auth/role-mismatch".equals(code)) {
                        mainHandler.post(() -> failStart("Firebase menolak pembaruan GPS. Periksa sesi Driver dan Firestore Rules."));
                    }
                }
            }
        });
    }

    /**
     * Local state is cleared and updates removed at once, but stopSelf waits until the inactive
     * write finishes so the final broadcast can carry requestId and whether that write succeeded;
     * it names this stop's start id, so a start sent meanwhile keeps the service.
     */
    private void stopTracking(String requestId) {
        stopped = true;
        final int stopStartId = latestStartId;
        SharedPreferences prefs = preferences();
        final String shipmentId = prefs.getString("shipment_id", "");
        prefs.edit()
            .putBoolean("tracking_enabled", false)
            .putBoolean("gps_active", false)
            .putLong("gps_updated_at", System.currentTimeMillis())
            .apply();
        mainHandler.removeCallbacks(locationWatchdog);
        removeLocationUpdates();
        stopForeground(Service.STOP_FOREGROUND_REMOVE);
        if (shipmentId.isEmpty()) {
            // With no shipment there is nothing to write remotely, so the stop is reported as
            // successful immediately.
            broadcastStatus(requestId, null, null, true);
            stopSelf();
            return;
        }
        networkExecutor.execute(() -> {
            boolean firestoreSuccess = true;
            String error = null;
            try {
                DriverFirebaseRest.writeGpsInactive(this, shipmentId);
                preferences().edit()
                    .putLong("gps_synced_at", System.currentTimeMillis())
                    .remove("gps_sync_error_message")
                    .apply();
            } catch (IOException cloudError) {
                firestoreSuccess = false;
                error = cloudError.getMessage();
                preferences().edit().putString("gps_sync_error_message", error).apply();
                Log.e(TAG, "Status GPS berhenti gagal disinkronkan.", cloudError);
            }
            boolean finalFirestoreSuccess = firestoreSuccess;
            String finalError = error;
            mainHandler.post(() -> {
                broadcastStatus(requestId, null, finalError, finalFirestoreSuccess);
                stopSelf(stopStartId);
            });
        });
    }

    /**
     * Tears down like stopTracking but broadcasts the error right away with success false.
     * stopSelf runs in finally so the service ends whether or not the inactive write succeeds,
     * unless a newer start has arrived by then.
     */
    private void failStart(String error) {
        stopped = true;
        startValidationPending = false;
        final int failStartId = latestStartId;
        SharedPreferences localPrefs = preferences();
        final String shipmentId = localPrefs.getString("shipment_id", "");
        localPrefs.edit()
            .putBoolean("tracking_enabled", false)
            .putBoolean("gps_active", false)
            .apply();
        mainHandler.removeCallbacks(locationWatchdog);
        removeLocationUpdates();
        stopForeground(Service.STOP_FOREGROUND_REMOVE);
        broadcastStatus(null, null, error);
        if (shipmentId.isEmpty()) {
            stopSelf();
            return;
        }
        networkExecutor.execute(() -> {
            try {
                DriverFirebaseRest.writeGpsInactive(this, shipmentId);
                preferences().edit()
                    .putLong("gps_synced_at", System.currentTimeMillis())
                    .remove("gps_sync_error_message")
                    .apply();
                mainHandler.post(() -> broadcastStatus(null, null, null));
            } catch (IOException cloudError) {
                Log.e(TAG, "Status GPS tidak dapat diperbarui ke Firestore.", cloudError);
                preferences().edit().putString("gps_sync_error_message", cloudError.getMessage()).apply();
                mainHandler.post(() -> broadcastStatus(null, null, cloudError.getMessage()));
            } finally {
                stopSelf(failStartId);
            }
        });
    }

    private void removeLocationUpdates() {
        // Unsubscribes only when a subscription was made; the flag is cleared either way so a
        // later start subscribes again.
        if (locationManager != null && locationListener != null && locationUpdatesRequested) {
            locationManager.removeUpdates(locationListener);
        }
        locationUpdatesRequested = false;
    }

    /**
     * Needs fine or coarse location, plus background location on Android 10 and later; below
     * Android 10 background access counts as granted.
     */
    private boolean hasLocationPermissions() {
        boolean foreground = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED
            || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
            == PackageManager.PERMISSION_GRANTED;
        boolean background = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
            || checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            == PackageManager.PERMISSION_GRANTED;
        return foreground && background;
    }

    private void startAsForeground() {
        Notification notification = buildNotification("Mengaktifkan GPS perangkat...");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10 and later require the location service type for a foreground service that
            // reads location.
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    private Notification buildNotification(String status) {
        Intent openIntent = new Intent(this, NativeDriverActivity.class);
        // Request codes 1 and 2 keep the open and stop PendingIntents from replacing each other;
        // FLAG_UPDATE_CURRENT refreshes their extras on each rebuild.
        PendingIntent openPendingIntent = PendingIntent.getActivity(
            this,
            1,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        // Sends ACTION_STOP back to this service without a requestId.
        Intent stopIntent = new Intent(this, BackgroundLocationService.class).setAction(ACTION_STOP);
        PendingIntent stopPendingIntent = PendingIntent.getService(
            this,
            2,
            stopIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID);
        builder.setSmallIcon(R.drawable.ic_driver_notification)
            .setContentTitle("Torrelor Driver")
            .setContentText(status)
            .setContentIntent(openPendingIntent)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .addAction(new Notification.Action.Builder(0, "Hentikan GPS", stopPendingIntent).build());
        return builder.build();
    }

    private void updateNotification(String status) {
        // After a stop the foreground notification is gone; a late upload or read must not post
        // an ongoing one again.
        if (stopped) return;
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Reuses NOTIFICATION_ID so the visible foreground notification is updated in place.
        if (manager != null) manager.notify(NOTIFICATION_ID, buildNotification(status));
    }

    private void createNotificationChannel() {
        // Low importance shows the notification without sound; creating a channel whose id already
        // exists does not change its importance.
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "Lokasi Driver",
            NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("Status GPS dan lokasi aktif TORRELOR Driver");
        channel.setShowBadge(false);
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) manager.createNotificationChannel(channel);
    }

    private void broadcastStatus(String requestId, Location location, String error) {
        // success follows whether an error is given, so any error broadcast reports failure.
        broadcastStatus(requestId, location, error, error == null);
    }

    /**
     * Values come from the given location when present, otherwise from the last saved preferences.
     * lat and lng default to NaN when nothing is saved and are promoted to double in both
     * branches, so receivers always read a double.
     */
    private void broadcastStatus(String requestId, Location location, String error, boolean success) {
        SharedPreferences prefs = preferences();
        // setPackage limits delivery to receivers inside this app.
        Intent intent = new Intent("com.torrelor.driver.GPS_STATUS")
            .setPackage(getPackageName())
            .putExtra("shipmentId", prefs.getString("shipment_id", ""))
            .putExtra("tracking", prefs.getBoolean("tracking_enabled", false))
            .putExtra("gpsActive", prefs.getBoolean("gps_active", false))
            .putExtra("lat", location == null ? prefs.getFloat("last_lat", Float.NaN) : location.getLatitude())
            .putExtra("lng", location == null ? prefs.getFloat("last_lng", Float.NaN) : location.getLongitude())
            .putExtra("speed", location == null ? prefs.getInt("last_speed", 0) : location.hasSpeed() ? Math.round(location.getSpeed() * 3.6f) : 0)
            .putExtra("heading", location == null ? prefs.getInt("last_heading", -1) : location.hasBearing() ? Math.round(location.getBearing()) : -1)
            .putExtra("gpsUpdatedAt", prefs.getLong("gps_updated_at", 0L))
            .putExtra("gpsLastSeenAt", prefs.getLong("gps_last_seen_at", 0L))
            .putExtra("success", success);
        if (requestId != null) intent.putExtra("requestId", requestId);
        if (error != null) intent.putExtra("error", error);
        sendBroadcast(intent);
    }

    /**
     * Every caller fetches the preferences again instead of caching them; all reads and writes go
     * to the same PREFS file.
     */
    private SharedPreferences preferences() {
        return getSharedPreferences(PREFS, MODE_PRIVATE);
    }
}
