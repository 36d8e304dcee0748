/*
 * STAND-IN for the Valhalla routing service, served by DriverStubServer: GET /route?json=... with
 * costing "truck" and 2 to 50 valid locations answers trip.legs, one per pair of consecutive
 * locations, each shape the straight line between them as an encoded polyline at six decimal
 * places. It follows no roads. A request it can't serve gets status 400 and a status_message.
 */
package com.torrelor.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RouteStub {
    private RouteStub() {}

    public static void route(HttpExchange exchange) throws IOException {
        try {
            String query = exchange.getRequestURI().getRawQuery();
            if (query == null || !query.startsWith("json=")) {
                throw new IllegalArgumentException("Failed to parse json request");
            }
            JSONObject request = new JSONObject(URLDecoder.decode(query.substring(5), StandardCharsets.UTF_8.name()));
            if (!"truck".equals(request.optString("costing"))) {
                throw new IllegalArgumentException("No costing method found for '" + request.optString("costing") + "'");
            }
            JSONArray locations = request.optJSONArray("locations");
            if (locations == null || locations.length() < 2 || locations.length() > 50) {
                throw new IllegalArgumentException("Insufficient number of locations provided");
            }
            JSONArray legs = new JSONArray();
            for (int index = 1; index < locations.length(); index++) {
                StringBuilder shape = new StringBuilder();
                long[] from = scaled(locations.getJSONObject(index - 1));
                long[] to = scaled(locations.getJSONObject(index));
                // Each shape starts from zero, so its first point is written whole and the second
                // as the difference from the first.
                encode(shape, from[0]);
                encode(shape, from[1]);
                encode(shape, to[0] - from[0]);
                encode(shape, to[1] - from[1]);
                legs.put(new JSONObject().put("shape", shape.toString()));
            }
            DriverStubServer.reply(exchange, 200, new JSONObject().put("trip", new JSONObject()
                .put("legs", legs)
                .put("locations", locations)
                .put("status", 0)
                .put("status_message", "Found route between points")
                .put("units", request.optString("units", "kilometers"))));
        } catch (IllegalArgumentException | JSONException error) {
            try {
                DriverStubServer.reply(exchange, 400, new JSONObject()
                    .put("status_code", 400)
                    .put("status", "Bad Request")
                    .put("status_message", error.getMessage()));
            } catch (JSONException unexpected) {
                throw new IOException(unexpected);
            }
        }
    }

    /**
     * Latitude and longitude times 10^6, after checking that they lie inside their ranges.
     */
    private static long[] scaled(JSONObject location) {
        double lat = location.optDouble("lat");
        double lon = location.optDouble("lon");
        if (!(lat >= -90 && lat <= 90 && lon >= -180 && lon <= 180)) {
            throw new IllegalArgumentException("Invalid location: " + location);
        }
        return new long[] {Math.round(lat * 1e6), Math.round(lon * 1e6)};
    }

    /**
     * Zigzag sign (a negative value becomes odd), then 5-bit chunks, low bits first, each but the
     * last marked with 0x20, all offset by 63.
     */
    private static void encode(StringBuilder shape, long value) {
        long rest = value < 0 ? ~(value << 1) : value << 1;
        while (rest >= 0x20) {
            shape.append((char) ((0x20 | (rest & 0x1f)) + 63));
            rest >>= 5;
        }
        shape.append((char) (rest + 63));
    }
}
