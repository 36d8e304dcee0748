/*
 * STAND-IN for Firebase, served by DriverStubServer; not Google's service. Auth: sign-in with the
 * e-mail and password of seed.json's users and refresh of the session, issuing JWT-shaped ID
 * tokens (HMAC-signed with a key made at start) that carry the user's role claim and expire after
 * an hour. Firestore: the seed's documents, read with GET and changed with PATCH (also a POST with
 * X-HTTP-Method-Override) under updateMask; a request without a valid token gets 401
 * UNAUTHENTICATED, and one whose uid is not the shipment's driverId 403 PERMISSION_DENIED, as the
 * project's rules do.
 */
package com.torrelor.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FirebaseStub {
    private static final long TOKEN_SECONDS = 3600;
    final String projectId;
    final String apiKey;
    private final JSONArray users;
    private final JSONObject documents;
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final byte[] signingKey = new byte[32];

    FirebaseStub(JSONObject seed) throws JSONException {
        projectId = seed.getString("projectId");
        apiKey = seed.getString("apiKey");
        users = seed.getJSONArray("users");
        documents = seed.getJSONObject("documents");
        new SecureRandom().nextBytes(signingKey);
    }

    /**
     * The fields of a stored document, such as "shipments/SHP-001", as Firestore types them; the
     * object is the stored one, so a change to it changes the store.
     */
    public synchronized JSONObject fields(String path) {
        return documents.optJSONObject(path);
    }

    synchronized void signIn(HttpExchange exchange) throws IOException {
        try {
            if (!validKey(exchange)) return;
            JSONObject request = new JSONObject(body(exchange));
            JSONObject user = null;
            for (int index = 0; index < users.length(); index++) {
                JSONObject candidate = users.getJSONObject(index);
                if (candidate.getString("email").equalsIgnoreCase(request.optString("email"))
                    && candidate.getString("password").equals(request.optString("password"))) {
                    user = candidate;
                }
            }
            if (user == null) {
                error(exchange, 400, "INVALID_ARGUMENT", "INVALID_LOGIN_CREDENTIALS");
                return;
            }
            String refreshToken = UUID.randomUUID().toString();
            refreshTokens.put(refreshToken, user.getString("uid"));
            DriverStubServer.reply(exchange, 200, new JSONObject()
                .put("localId", user.getString("uid"))
                .put("email", user.getString("email"))
                .put("idToken", idToken(user))
                .put("refreshToken", refreshToken)
                .put("expiresIn", String.valueOf(TOKEN_SECONDS))
                .put("registered", true));
        } catch (JSONException error) {
            error(exchange, 400, "INVALID_ARGUMENT", "Invalid JSON payload received.");
        }
    }

    synchronized void refresh(HttpExchange exchange) throws IOException {
        if (!validKey(exchange)) return;
        Map<String, List<String>> form = parameters(body(exchange));
        String refreshToken = first(form, "refresh_token");
        if (!"refresh_token".equals(first(form, "grant_type")) || !refreshTokens.containsKey(refreshToken)) {
            error(exchange, 400, "INVALID_ARGUMENT", "INVALID_REFRESH_TOKEN");
            return;
        }
        try {
            JSONObject user = user(refreshTokens.get(refreshToken));
            String idToken = idToken(user);
            DriverStubServer.reply(exchange, 200, new JSONObject()
                .put("access_token", idToken)
                .put("id_token", idToken)
                .put("refresh_token", refreshToken)
                .put("expires_in", String.valueOf(TOKEN_SECONDS))
                .put("token_type", "Bearer")
                .put("user_id", user.getString("uid"))
                .put("project_id", projectId));
        } catch (JSONException error) {
            throw new IOException(error);
        }
    }

    /**
     * /v1/projects/{project}/databases/(default)/documents/{path}
     */
    synchronized void document(HttpExchange exchange) throws IOException {
        String prefix = "/v1/projects/" + projectId + "/databases/(default)/documents/";
        String requestPath = exchange.getRequestURI().getPath();
        if (!requestPath.startsWith(prefix)) {
            error(exchange, 404, "NOT_FOUND", "Project or database not found.");
            return;
        }
        String path = requestPath.substring(prefix.length());
        String uid = verifiedUid(exchange.getRequestHeaders().getFirst("Authorization"));
        if (uid == null) {
            error(exchange, 401, "UNAUTHENTICATED", "Request had invalid authentication credentials.");
            return;
        }
        String method = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        method = method == null ? exchange.getRequestMethod() : method;
        try {
            JSONObject fields = documents.optJSONObject(path);
            if ("GET".equals(method) && fields == null) {
                error(exchange, 404, "NOT_FOUND", "Document \"" + path + "\" not found.");
                return;
            }
            // The rule of shipments: only the driver who claimed one may read or change it.
            JSONObject driver = fields == null ? null : fields.optJSONObject("driverId");
            String driverId = driver == null ? null : driver.optString("stringValue");
            if (!uid.equals(driverId)) {
                error(exchange, 403, "PERMISSION_DENIED", "Missing or insufficient permissions.");
                return;
            }
            if ("PATCH".equals(method)) {
                JSONObject given = new JSONObject(body(exchange)).optJSONObject("fields");
                List<String> mask = parameters(exchange.getRequestURI().getRawQuery()).get("updateMask.fieldPaths");
                patch(fields, given == null ? new JSONObject() : given, mask);
            } else if (!"GET".equals(method)) {
                error(exchange, 405, "INVALID_ARGUMENT", "Method not allowed.");
                return;
            }
            // updateTime is the time of this reply, even on a GET, unlike Firestore, which returns
            // the document's stored updateTime and createTime.
            DriverStubServer.reply(exchange, 200, new JSONObject()
                .put("name", prefix.substring(4) + path)
                .put("fields", fields)
                .put("updateTime", Instant.now().toString()));
        } catch (JSONException error) {
            error(exchange, 400, "INVALID_ARGUMENT", "Invalid JSON payload received.");
        }
    }

    /**
     * Each masked path takes the request's value, or is removed when the request has none;
     * without a mask the request's fields replace all of them.
     */
    private static void patch(JSONObject fields, JSONObject given, List<String> mask) throws JSONException {
        if (mask == null) {
            mask = new ArrayList<>();
            for (Iterator<String> names = fields.keys(); names.hasNext(); ) mask.add(names.next());
            for (Iterator<String> names = given.keys(); names.hasNext(); ) mask.add(names.next());
        }
        for (String fieldPath : mask) {
            String[] names = fieldPath.split("\\.");
            JSONObject target = fields;
            JSONObject source = given;
            for (int index = 0; index < names.length - 1; index++) {
                if (target.optJSONObject(names[index]) == null) {
                    target.put(names[index], new JSONObject().put("mapValue", new JSONObject().put("fields", new JSONObject())));
                }
                target = target.getJSONObject(names[index]).getJSONObject("mapValue").getJSONObject("fields");
                JSONObject next = source == null ? null : source.optJSONObject(names[index]);
                source = next == null || next.optJSONObject("mapValue") == null
                    ? null : next.getJSONObject("mapValue").optJSONObject("fields");
            }
            String last = names[names.length - 1];
            if (source != null && source.has(last)) {
                target.put(last, source.get(last));
            } else {
                target.remove(last);
            }
        }
    }

    private String idToken(JSONObject user) throws JSONException {
        long now = Instant.now().getEpochSecond();
        // Signs with HS256 under a random key made at start, unlike Firebase, whose ID tokens are
        // RS256-signed with Google's rotating keys and carry a kid header; so only this server can
        // verify these tokens, and a restart makes every earlier token fail.
        String header = encode(new JSONObject().put("alg", "HS256").put("typ", "JWT").toString());
        String payload = encode(new JSONObject()
            .put("iss", "https://securetoken.google.com/" + projectId)
            .put("aud", projectId)
            .put("sub", user.getString("uid"))
            .put("user_id", user.getString("uid"))
            .put("email", user.getString("email"))
            .put("role", user.getString("role"))
            .put("iat", now)
            .put("exp", now + TOKEN_SECONDS)
            .toString());
        return header + "." + payload + "." + sign(header + "." + payload);
    }

    /**
     * The uid of a bearer token that this server signed and that has not expired, else null.
     */
    private String verifiedUid(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) return null;
        String[] parts = authorization.substring(7).split("\\.");
        if (parts.length != 3) return null;
        if (!MessageDigest.isEqual(sign(parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8),
            parts[2].getBytes(StandardCharsets.UTF_8))) {
            return null;
        }
        try {
            JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            // Checks only the signature and exp, unlike Firebase, which also checks iss, aud and
            // iat before trusting the token's user.
            return claims.getLong("exp") > Instant.now().getEpochSecond() ? claims.getString("user_id") : null;
        } catch (JSONException | IllegalArgumentException error) {
            return null;
        }
    }

    private String sign(String content) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(content.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException error) {
            throw new IllegalStateException(error);
        }
    }

    private JSONObject user(String uid) throws JSONException {
        for (int index = 0; index < users.length(); index++) {
            if (users.getJSONObject(index).getString("uid").equals(uid)) return users.getJSONObject(index);
        }
        throw new JSONException("No user " + uid);
    }

    private boolean validKey(HttpExchange exchange) throws IOException {
        if (apiKey.equals(first(parameters(exchange.getRequestURI().getRawQuery()), "key"))) return true;
        error(exchange, 400, "INVALID_ARGUMENT", "API key not valid. Please pass a valid API key.");
        return false;
    }

    private static void error(HttpExchange exchange, int code, String status, String message) throws IOException {
        try {
            DriverStubServer.reply(exchange, code, new JSONObject().put("error",
                new JSONObject().put("code", code).put("message", message).put("status", status)));
        } catch (JSONException error) {
            throw new IOException(error);
        }
    }

    private static String encode(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream input = exchange.getRequestBody()) {
            input.transferTo(bytes);
        }
        return bytes.toString(StandardCharsets.UTF_8.name());
    }

    /**
     * A query string or form body; a name may repeat, as updateMask.fieldPaths does.
     */
    private static Map<String, List<String>> parameters(String encoded) throws IOException {
        Map<String, List<String>> parameters = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) return parameters;
        for (String pair : encoded.split("&")) {
            int equals = pair.indexOf('=');
            String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8.name());
            String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8.name());
            parameters.computeIfAbsent(name, key -> new ArrayList<>()).add(value);
        }
        return parameters;
    }

    private static String first(Map<String, List<String>> parameters, String name) {
        List<String> values = parameters.get(name);
        return values == null ? null : values.get(0);
    }
}
