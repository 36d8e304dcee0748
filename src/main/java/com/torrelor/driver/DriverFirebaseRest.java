/*
 * Talks to Firebase through its REST APIs for the driver app. signIn keeps the Firebase Auth
 * session in a private SharedPreferences file, and idToken refreshes it through the Secure Token
 * API before a call needs it. verifyClaimedTrip reads the shipment from Firestore and checks its
 * trip code; writeGpsUpdate and writeGpsInactive patch its gps map. Each call is one blocking
 * request, so Android callers must run it off the main thread, and every failure surfaces as an
 * IOException whose message is meant for display. The addresses, project id and Web API key are
 * Java system properties whose defaults are the real Google hosts, so a run can point the app at
 * the stand-ins in stubs/.
 */
package com.torrelor.driver;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

final class DriverFirebaseRest {
    /**
     * The auth base is prefixed to the API host names, as the Firebase Auth emulator serves them,
     * so one setting points both the sign-in and the token refresh at another server.
     */
    private static final String AUTH_URL = "torrelor.firebase.authUrl";
    private static final String FIRESTORE_URL = "torrelor.firebase.firestoreUrl";
    private static final String PROJECT_ID = "torrelor.firebase.projectId";
    private static final String API_KEY = "torrelor.firebase.apiKey";
    private static final String SESSION_PREFS = "torrelor_driver_session";

    private DriverFirebaseRest() {}

    /**
     * BackgroundLocationService ends tracking on three codes: firebase/PERMISSION_DENIED,
     * auth/session-expired and auth/role-mismatch.
     */
    static final class AuthException extends IOException {
        final String code;

        AuthException(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /**
     * The stops of a confirmed trip in the shipment's order, loading point first and destination
     * last, with a title for each.
     */
    static final class ClaimedTrip {
        final List<GeoPoint> stops = new ArrayList<>();
        final List<String> titles = new ArrayList<>();
    }

    /**
     * The session is kept even when the account is not a driver's; the role check that every
     * call makes then refuses it with auth/role-mismatch.
     */
    static void signIn(Context context, String email, String password) throws IOException {
        try {
            String body = new JSONObject()
                .put("email", email)
                .put("password", password)
                .put("returnSecureToken", true)
                .toString();
            JSONObject reply = send("POST", authUrl("identitytoolkit.googleapis.com/v1/accounts:signInWithPassword"),
                "application/json", body, null, new IOException("Masuk gagal. Periksa e-mail dan kata sandi Driver."));
            session(context).edit()
                .putString("id_token", reply.optString("idToken"))
                .putString("refresh_token", reply.optString("refreshToken"))
                .putString("uid", reply.optString("localId"))
                .putLong("expires_at", System.currentTimeMillis() + reply.optLong("expiresIn") * 1000L)
                .apply();
        } catch (JSONException error) {
            throw new IOException("Permintaan masuk tidak dapat disiapkan.", error);
        }
        idToken(context);
    }

    /**
     * Throws when the shipment does not exist or its trip code differs; Firestore itself refuses a
     * shipment claimed by another driver with PERMISSION_DENIED.
     */
    static ClaimedTrip verifyClaimedTrip(Context context, String shipmentId, String tripCode) throws IOException {
        JSONObject document = send("GET", documentUrl(shipmentId), null, null, idToken(context),
            new IOException("Pengiriman tidak ditemukan. Periksa kembali ID pengiriman."));
        if (!tripCode.equals(child(document, "fields", "tripCode").optString("stringValue"))) {
            throw new IOException("Kode Trip tidak cocok dengan pengiriman ini.");
        }
        ClaimedTrip trip = new ClaimedTrip();
        JSONArray stops = child(document, "fields", "stops", "arrayValue").optJSONArray("values");
        for (int index = 0; stops != null && index < stops.length(); index++) {
            JSONObject stop = child(stops.optJSONObject(index), "mapValue", "fields");
            trip.stops.add(new GeoPoint(number(child(stop, "lat")), number(child(stop, "lng"))));
            trip.titles.add(child(stop, "title").optString("stringValue"));
        }
        return trip;
    }

    /**
     * heading is in the update mask even without a bearing, so Firestore drops a stale heading
     * instead of keeping it beside the new position.
     */
    static void writeGpsUpdate(Context context, String shipmentId, double lat, double lng, int speedKmh, int heading, boolean hasHeading) throws IOException {
        try {
            JSONObject gps = new JSONObject()
                .put("active", new JSONObject().put("booleanValue", true))
                .put("lat", new JSONObject().put("doubleValue", lat))
                .put("lng", new JSONObject().put("doubleValue", lng))
                .put("speedKmh", new JSONObject().put("integerValue", String.valueOf(speedKmh)));
            if (hasHeading) gps.put("heading", new JSONObject().put("integerValue", String.valueOf(heading)));
            patchGps(context, shipmentId, gps, "active", "lat", "lng", "speedKmh", "heading");
        } catch (JSONException error) {
            throw new IOException("Pembaruan GPS tidak dapat disiapkan.", error);
        }
    }

    /**
     * Only gps.active and gps.updatedAt change, so the last coordinate stays on the shipment.
     */
    static void writeGpsInactive(Context context, String shipmentId) throws IOException {
        try {
            patchGps(context, shipmentId, new JSONObject().put("active", new JSONObject().put("booleanValue", false)), "active");
        } catch (JSONException error) {
            throw new IOException("Status GPS tidak dapat disiapkan.", error);
        }
    }

    private static void patchGps(Context context, String shipmentId, JSONObject gps, String... fields) throws IOException, JSONException {
        gps.put("updatedAt", new JSONObject().put("timestampValue", Instant.now().toString()));
        StringBuilder url = new StringBuilder(documentUrl(shipmentId)).append("?updateMask.fieldPaths=gps.updatedAt");
        for (String field : fields) {
            url.append("&updateMask.fieldPaths=gps.").append(field);
        }
        JSONObject body = new JSONObject().put("fields", new JSONObject()
            .put("gps", new JSONObject().put("mapValue", new JSONObject().put("fields", gps))));
        send("PATCH", url.toString(), "application/json", body.toString(), idToken(context), null);
    }

    /**
     * Refreshes the ID token a minute before it expires, then checks its role claim. A missing
     * session or a refused refresh means the driver must sign in again.
     */
    private static String idToken(Context context) throws IOException {
        SharedPreferences session = session(context);
        String refreshToken = session.getString("refresh_token", "");
        if (refreshToken.isEmpty()) throw sessionExpired();
        String idToken = session.getString("id_token", "");
        if (System.currentTimeMillis() > session.getLong("expires_at", 0L) - 60_000L) {
            JSONObject reply = send("POST", authUrl("securetoken.googleapis.com/v1/token"),
                "application/x-www-form-urlencoded",
                "grant_type=refresh_token&refresh_token=" + URLEncoder.encode(refreshToken, "UTF-8"),
                null, sessionExpired());
            idToken = reply.optString("id_token");
            session.edit()
                .putString("id_token", idToken)
                .putString("refresh_token", reply.optString("refresh_token", refreshToken))
                .putLong("expires_at", System.currentTimeMillis() + reply.optLong("expires_in") * 1000L)
                .apply();
        }
        if (!"driver".equals(role(idToken))) {
            throw new AuthException("auth/role-mismatch", "Akun ini bukan akun Driver.");
        }
        return idToken;
    }

    /**
     * The JWT payload is the second dot-separated part, base64url without padding; a token that
     * cannot be read has no role.
     */
    private static String role(String idToken) {
        try {
            String payload = new String(Base64.getUrlDecoder().decode(idToken.split("\\.")[1]), StandardCharsets.UTF_8);
            return new JSONObject(payload).optString("role");
        } catch (RuntimeException | JSONException error) {
            return "";
        }
    }

    /**
     * An error reply's status decides the exception: PERMISSION_DENIED and UNAUTHENTICATED get the
     * codes the service acts on, any other refusal the caller's own exception when it gives one,
     * else the reply's message.
     */
    private static JSONObject send(String method, String url, String contentType, String body, String idToken, IOException refused) throws IOException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if ("PATCH".equals(method)) {
                // HttpURLConnection has no PATCH; Google APIs take it as a POST with this override.
                connection.setRequestMethod("POST");
                connection.setRequestProperty("X-HTTP-Method-Override", "PATCH");
            } else {
                connection.setRequestMethod(method);
            }
            connection.setConnectTimeout(20_000);
            connection.setReadTimeout(20_000);
            connection.setRequestProperty("Accept", "application/json");
            if (idToken != null) connection.setRequestProperty("Authorization", "Bearer " + idToken);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            InputStream stream = status >= 200 && status < 300
                ? connection.getInputStream()
                : connection.getErrorStream();
            String text = TruckRouteClient.readBody(stream);
            JSONObject reply = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            if (status >= 200 && status < 300) return reply;
            JSONObject error = child(reply, "error");
            if ("PERMISSION_DENIED".equals(error.optString("status"))) {
                throw new AuthException("firebase/PERMISSION_DENIED", "Firebase menolak akses Driver ke pengiriman ini.");
            }
            if ("UNAUTHENTICATED".equals(error.optString("status"))) throw sessionExpired();
            if (refused != null) throw refused;
            throw new IOException(error.optString("message", "Firebase menolak permintaan (" + status + ")."));
        } catch (JSONException error) {
            throw new IOException("Respons Firebase tidak valid.", error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static AuthException sessionExpired() {
        return new AuthException("auth/session-expired", "Sesi Driver berakhir. Masuk kembali sebagai Driver.");
    }

    private static SharedPreferences session(Context context) {
        return context.getSharedPreferences(SESSION_PREFS, Context.MODE_PRIVATE);
    }

    private static String authUrl(String path) {
        return System.getProperty(AUTH_URL, "https://") + path + "?key=" + System.getProperty(API_KEY, "");
    }

    private static String documentUrl(String shipmentId) throws IOException {
        return System.getProperty(FIRESTORE_URL, "https://firestore.googleapis.com") + "/v1/projects/"
            + System.getProperty(PROJECT_ID, "") + "/databases/(default)/documents/shipments/"
            + URLEncoder.encode(shipmentId, "UTF-8");
    }

    /**
     * Walks Firestore's typed JSON; a missing step gives an empty object, so absent fields read
     * as empty strings and NaN.
     */
    private static JSONObject child(JSONObject object, String... names) {
        for (String name : names) {
            object = object == null ? null : object.optJSONObject(name);
        }
        return object == null ? new JSONObject() : object;
    }

    /**
     * Firestore sends whole numbers as integerValue strings and others as doubleValue.
     */
    private static double number(JSONObject value) {
        return value.optDouble("doubleValue", value.optDouble("integerValue"));
    }
}
