/*
 * Asks a Valhalla routing service for a truck route through 2 to 50 coordinates and returns the
 * path as one list of points. getTruckRoute checks the input, builds the request JSON, sends it in
 * a single blocking GET and passes the reply to decodeGeometry. That method joins each leg's shape
 * into one list. Each shape is decoded by decodePolyline and decodeValue from the encoded-polyline
 * format at six decimal places. Every failure surfaces as an IOException whose message is meant
 * for display. The call does network I/O, so Android callers must run it off the main thread.
 */
package com.torrelor.driver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

final class TruckRouteClient {
    /**
     * The request JSON is URL-encoded and appended to this query parameter, so the whole request
     * travels in the URL.
     */
    private static final String ROUTE_ENDPOINT = System.getProperty("torrelor.route.endpoint", "https://valhalla1.openstreetmap.de/route?json=");
    private static final int MAX_ROUTE_POINTS = 50;

    private TruckRouteClient() {}

    /**
     * The point count is checked before any JSON is built: null, one point or 51 points fail at
     * once with the same message.
     */
    static List<GeoPoint> getTruckRoute(List<GeoPoint> points) throws IOException {
        if (points == null || points.size() < 2 || points.size() > MAX_ROUTE_POINTS) {
            throw new IOException("Rute harus memiliki 2 sampai 50 titik.");
        }
        JSONObject request = new JSONObject();
        JSONArray locations = new JSONArray();
        try {
            for (GeoPoint point : points) {
                // Each point must be present, finite and inside the latitude and longitude ranges.
                // This IOException is not caught by the JSONException handler below, so it reaches
                // the caller as thrown.
                if (point == null || !Double.isFinite(point.getLatitude())
                    || !Double.isFinite(point.getLongitude())
                    || point.getLatitude() < -90 || point.getLatitude() > 90
                    || point.getLongitude() < -180 || point.getLongitude() > 180) {
                    throw new IOException("Koordinat rute tidak valid.");
                }
                locations.put(new JSONObject()
                    .put("lat", point.getLatitude())
                    .put("lon", point.getLongitude()));
            }
            request.put("locations", locations);
            // Truck costing makes the service route by truck rules rather than car rules.
            request.put("costing", "truck");
            request.put("units", "kilometers");
        } catch (JSONException error) {
            throw new IOException("Permintaan rute tidak dapat disiapkan.", error);
        }

        HttpURLConnection connection = null;
        try {
            String encoded = URLEncoder.encode(request.toString(), "UTF-8");
            URL url = new URL(ROUTE_ENDPOINT + encoded);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // Connect and read each time out after 20 s with a SocketTimeoutException, which is an
            // IOException, so callers handle it like other failures.
            connection.setConnectTimeout(20_000);
            connection.setReadTimeout(20_000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "TorrelorDriver/1.4.0 (Android)");
            int status = connection.getResponseCode();
            // Non-2xx replies are read from the error stream, which may be null; readBody then
            // returns an empty string.
            InputStream stream = status >= 200 && status < 300
                ? connection.getInputStream()
                : connection.getErrorStream();
            String body = readBody(stream);
            if (status < 200 || status >= 300) {
                throw new IOException("Layanan rute menolak permintaan (" + status + ").");
            }
            // A body that is not valid JSON raises a JSONException, reported as an invalid
            // response.
            return decodeGeometry(new JSONObject(body));
        } catch (JSONException error) {
            throw new IOException("Respons rute tidak valid.", error);
        } finally {
            // The connection is closed on every path, including thrown errors.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Line breaks are dropped while reading, which JSON parsing does not need.
     */
    static String readBody(InputStream stream) throws IOException {
        if (stream == null) {
            return "";
        }
        StringBuilder body = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                body.append(line);
            }
        }
        return body.toString();
    }

    /**
     * When there are no legs, the service's status_message is passed on if present. A result with
     * fewer than two points is rejected, because a line could not be drawn from it.
     */
    private static List<GeoPoint> decodeGeometry(JSONObject payload) throws IOException {
        JSONObject trip = payload.optJSONObject("trip");
        JSONArray legs = trip == null ? null : trip.optJSONArray("legs");
        if (legs == null) {
            throw new IOException(payload.optString("status_message", "Layanan rute tidak mengembalikan geometri."));
        }
        List<GeoPoint> merged = new ArrayList<>();
        for (int legIndex = 0; legIndex < legs.length(); legIndex++) {
            JSONObject leg = legs.optJSONObject(legIndex);
            String shape = leg == null ? "" : leg.optString("shape", "");
            if (shape.isEmpty()) {
                continue;
            }
            List<GeoPoint> decoded = decodePolyline(shape);
            // Skip the first point of later legs; it repeats the previous leg's end.
            int start = !merged.isEmpty() ? 1 : 0;
            for (int index = start; index < decoded.size(); index++) {
                merged.add(decoded.get(index));
            }
        }
        if (merged.size() < 2) {
            throw new IOException("Layanan rute tidak mengembalikan jalur yang dapat ditampilkan.");
        }
        return merged;
    }

    private static List<GeoPoint> decodePolyline(String encoded) throws IOException {
        List<GeoPoint> points = new ArrayList<>();
        int index = 0;
        int latitude = 0;
        int longitude = 0;
        while (index < encoded.length()) {
            int[] latitudeResult = decodeValue(encoded, index);
            index = latitudeResult[1];
            // Zigzag sign decoding: an odd raw value is negative. Raw 2 gives +1 and raw 1 gives
            // ~0, which is -1.
            int latitudeDelta = (latitudeResult[0] & 1) != 0
                ? ~(latitudeResult[0] >> 1)
                : latitudeResult[0] >> 1;
            latitude += latitudeDelta;
            int[] longitudeResult = decodeValue(encoded, index);
            index = longitudeResult[1];
            int longitudeDelta = (longitudeResult[0] & 1) != 0
                ? ~(longitudeResult[0] >> 1)
                : longitudeResult[0] >> 1;
            longitude += longitudeDelta;
            // The accumulated values are integers scaled by 10^6, so -6200000 becomes latitude
            // -6.2.
            points.add(new GeoPoint(latitude / 1_000_000d, longitude / 1_000_000d));
        }
        return points;
    }

    /**
     * Reads 5-bit chunks, low bits first, from characters offset by 63. A chunk below 0x20 ends
     * the value: 'A' (65) gives chunk 2 and returns {2, offset+1}. It returns the value and the
     * next index.
     */
    private static int[] decodeValue(String value, int offset) throws IOException {
        int result = 0;
        int shift = 0;
        int index = offset;
        while (index < value.length() && shift <= 30) {
            int chunk = value.charAt(index++) - 63;
            // Only characters 63 to 126 are valid chunks; anything else is rejected.
            if (chunk < 0 || chunk > 63) {
                throw new IOException("Geometri rute tidak valid.");
            }
            result |= (chunk & 0x1f) << shift;
            shift += 5;
            if (chunk < 0x20) {
                return new int[] {result, index};
            }
        }
        // Reached when the string ends mid-value or a value runs past seven chunks, the limit
        // shift ≤ 30 allows.
        throw new IOException("Geometri rute terpotong atau tidak valid.");
    }
}
