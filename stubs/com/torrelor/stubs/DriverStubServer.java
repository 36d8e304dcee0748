/*
 * STAND-IN, not the real services: Firebase (Auth and Firestore) and the Valhalla routing service
 * can't be reached from this machine, so one small HTTP server on a loopback port replaces all
 * three for runs and tests. FirebaseStub serves sign-in, token refresh and the shipment documents
 * of seed.json; RouteStub answers truck routes with straight legs. settings() gives the Java
 * system properties that point the app at it. Run as a program it prints them and keeps serving.
 */
package com.torrelor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class DriverStubServer {
    public final HttpServer http;
    public final FirebaseStub firebase;

    private DriverStubServer(HttpServer http, FirebaseStub firebase) {
        this.http = http;
        this.firebase = firebase;
    }

    /**
     * Port 0 takes any free loopback port.
     */
    public static DriverStubServer start(int port, String seedPath) throws IOException, JSONException {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8));
        FirebaseStub firebase = new FirebaseStub(seed);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // The Auth paths carry the API host names, as the Firebase Auth emulator serves them.
        http.createContext("/identitytoolkit.googleapis.com/v1/accounts:signInWithPassword", firebase::signIn);
        http.createContext("/securetoken.googleapis.com/v1/token", firebase::refresh);
        http.createContext("/v1/projects/", firebase::document);
        http.createContext("/route", RouteStub::route);
        http.start();
        return new DriverStubServer(http, firebase);
    }

    public Map<String, String> settings() {
        String base = "http://127.0.0.1:" + http.getAddress().getPort();
        Map<String, String> settings = new LinkedHashMap<>();
        settings.put("torrelor.firebase.authUrl", base + "/");
        settings.put("torrelor.firebase.firestoreUrl", base);
        settings.put("torrelor.firebase.projectId", firebase.projectId);
        settings.put("torrelor.firebase.apiKey", firebase.apiKey);
        settings.put("torrelor.route.endpoint", base + "/route?json=");
        return settings;
    }

    static void reply(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    /**
     * Arguments: port (default 8790) and seed file (default stubs/seed.json).
     */
    public static void main(String[] args) throws Exception {
        DriverStubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8790,
            args.length > 1 ? args[1] : "stubs/seed.json");
        StringBuilder line = new StringBuilder("Stand-in berjalan. Pengaturan aplikasi:");
        server.settings().forEach((name, value) -> line.append(" -D").append(name).append('=').append(value));
        System.out.println(line);
    }
}
