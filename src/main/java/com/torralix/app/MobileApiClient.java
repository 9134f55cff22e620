/*
 * Runs JSON HTTP calls against a fixed API base on a background pool and delivers each result to
 * the caller on the main thread. initialize stores a cleaned device name and the total RAM in
 * shared fields, and every later request reads them for its User-Agent and device headers. Until
 * initialize runs, the name is sent empty and the RAM headers are left out. get and post both go
 * through request, which checks the endpoint, sends the call, turns the reply into a JSON object
 * or an error message, and posts one callback.
 */
package com.torralix.app;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class MobileApiClient {

    /**
     * A shared fixed pool, so at most three requests run at once and further calls wait in its
     * queue.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);
    /**
     * Bound to the main looper, so every callback runs on the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Written by initialize and read from pool threads; volatile lets those threads see the new
     * value.
     */
    private static volatile String deviceName = "";
    private static volatile String deviceRamGb = "";

    /**
     * Each request ends in one call to one of these methods. The code passed to onError is the
     * HTTP status, or 0 when the failure happened before any status was read.
     */
    public interface Callback {
        void onSuccess(JSONObject response);

        void onError(String message, int code);
    }

    private MobileApiClient() {
    }


    public static void initialize(Context context) {
        // Characters outside the allowed set become spaces, runs of spaces collapse to one, and
        // the ends are trimmed, e.g. "Acme X1 (5G)" becomes "Acme X1 5G".
        deviceName = (Build.MANUFACTURER + " " + Build.MODEL).replaceAll("[^A-Za-z0-9 ._+-]", " ").replaceAll("\\s+", " ").trim();
        ActivityManager manager = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            deviceRamGb = "";
            return;
        }
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(info);
        // Bytes are divided by 2^30 to give gigabytes with one decimal, e.g. 6,442,450,944 bytes
        // gives "6.0". Locale.US keeps the dot as the separator, and an unknown total of 0 leaves
        // the field empty.
        deviceRamGb = info.totalMem > 0 ? String.format(Locale.US, "%.1f", info.totalMem / 1_073_741_824.0d) : "";
    }


    public static void get(String endpoint, String bearerToken, Callback callback) {
        request("GET", endpoint, bearerToken, null, callback);
    }

    public static void post(String endpoint, String bearerToken, JSONObject body, Callback callback) {
        request("POST", endpoint, bearerToken, body, callback);
    }

    private static void request(String method, String endpoint, String bearerToken, JSONObject jsonBody, Callback callback) {
        EXECUTOR.execute(() -> {
            HttpURLConnection connection = null;
            JSONObject response = null;
            String error = null;
            int code = 0;
            try {
                URL base = new URL("https://arena.example/api/");
                // Only plain relative paths below the API base are accepted.
                if (endpoint == null || endpoint.isEmpty() || endpoint.startsWith("/")
                        || endpoint.contains("://") || endpoint.contains("\\") || endpoint.contains("../")) {
                    throw new IllegalArgumentException("Invalid relative API endpoint.");
                }
                // The joined URL is parsed again and checked against the base, so protocol, host,
                // port and the path prefix must all match before any connection opens.
                URL target = new URL("https://arena.example/api/" + endpoint);
                boolean sameOrigin = base.getProtocol().equalsIgnoreCase(target.getProtocol())
                        && base.getHost().equalsIgnoreCase(target.getHost())
                        && base.getPort() == target.getPort()
                        && target.getPath().startsWith(base.getPath());
                boolean localDevelopment = BuildConfig.DEBUG && "LOCAL".equals(BuildConfig.API_ENVIRONMENT);
                boolean approvedScheme = localDevelopment
                        ? ("http".equalsIgnoreCase(target.getProtocol())
                                || "https".equalsIgnoreCase(target.getProtocol()))
                        : "https".equalsIgnoreCase(target.getProtocol());
                boolean approvedHost = localDevelopment || "arena.example".equalsIgnoreCase(target.getHost());
                if (!sameOrigin || !approvedScheme || !approvedHost) {
                    throw new IllegalArgumentException("Unapproved API endpoint.");
                }
                connection = (HttpURLConnection) target.openConnection();
                connection.setRequestMethod(method);
                connection.setConnectTimeout(12_000);
                connection.setReadTimeout(20_000);
                // Redirects are not followed, so a 3xx reply is reported below as an error instead
                // of sending the request to another location.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("Accept", "application/json");
                // With RAM "6.0" and name "Acme X1" this gives "TorraLixApp/1.0 TorraLixRam/6.0GB
                // TorraLixDevice/Acme X1".
                connection.setRequestProperty("User-Agent", "TorraLixApp/1.0" + (deviceRamGb.isEmpty() ? "" : " TorraLixRam/" + deviceRamGb + "GB") + " TorraLixDevice/" + deviceName);
                connection.setRequestProperty("X-Device-Name", deviceName);
                if (!deviceRamGb.isEmpty()) {
                    connection.setRequestProperty("X-Device-Ram-Gb", deviceRamGb);
                }
                if (bearerToken != null && !bearerToken.isEmpty()) {
                    connection.setRequestProperty("Authorization", "Bearer " + bearerToken);
                }
                if (jsonBody != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    try (OutputStream output = connection.getOutputStream()) {
                        output.write(jsonBody.toString().getBytes(StandardCharsets.UTF_8));
                    }
                }
                // Sends the request and waits for the status. Connect or read timeouts throw here
                // and end in the catch block with code still 0.
                code = connection.getResponseCode();
                String action = jsonBody == null ? "" : jsonBody.optString("action", "");
                Log.i("BZMobileApi", method + " " + endpoint + (action.isEmpty() ? "" : " action=" + action) + " -> HTTP " + code);
                String contentType = connection.getContentType();
                String redirectLocation = connection.getHeaderField("Location");
                // Bodies of 2xx replies come from the input stream and all others from the error
                // stream, which can be null when there is no body.
                InputStream stream = (code >= 200 && code < 300)
                        ? connection.getInputStream()
                        : connection.getErrorStream();
                StringBuilder text = new StringBuilder();
                if (stream != null) {
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            // readLine drops line breaks, so lines are joined with nothing between
                            // them; this is harmless for JSON.
                            text.append(line);
                        }
                    }
                }
                String body = text.toString().trim();
                if (code >= 300 && code < 400) {
                    error = "The server redirected the mobile API request. Deploy the updated server rewrite rules and mobile API files.";
                    if (redirectLocation != null && !redirectLocation.isEmpty()) {
                        Log.w("BZMobileApi", "API redirect returned HTTP " + code + " to " + redirectLocation);
                    }
                } else if (!body.isEmpty() && body.startsWith("{")) {
                    response = new JSONObject(body);
                } else {
                    error = code == 404
                            ? "The mobile API is not installed on the server yet. Please contact TorraLix support."
                            : contentType != null && contentType.toLowerCase(Locale.ROOT).contains("text/html")
                                    ? "The server returned a web page instead of app data. The mobile API may not be deployed or configured yet."
                                    : "The server returned an invalid response. Please try again later.";
                    Log.w("BZMobileApi", "Non-JSON API response: HTTP " + code + ", content type " + contentType);
                }
                // error is null only after the parse branch, so response is set here. A non-2xx
                // status or a missing or false "ok" takes the server's "error" text, e.g. HTTP 200
                // with {"ok":false,"error":"Low balance"} calls onError("Low balance", 200).
                if (error == null && (code < 200 || code >= 300 || !response.optBoolean("ok", false))) {
                    error = response.optString("error", "The request could not be completed.");
                }
            } catch (Exception exception) {
                // Also catches the endpoint checks' IllegalArgumentException. code keeps any
                // status already read.
                error = exception.getMessage() == null
                    ? "Unable to connect. Check your internet connection and try again."
                    : exception.getMessage();
            } finally {
                if (connection != null) {
                    // Runs on every path, including failed checks where connection is still null.
                    connection.disconnect();
                }
            }
            // Copied into effectively final locals so the main-thread lambda can capture them.
            JSONObject finalResponse = response;
            String finalError = error;
            int finalCode = code;
            MAIN.post(() -> {
                if (finalError == null && finalResponse != null) {
                    callback.onSuccess(finalResponse);
                } else {
                    // The fallback text keeps the message passed to onError non-null.
                    callback.onError(finalError == null ? "The server returned an invalid response." : finalError, finalCode);
                }
            });
        });
    }
}
