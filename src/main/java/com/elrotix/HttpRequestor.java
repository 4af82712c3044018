/*
 * Sends GET or JSON POST requests with HttpURLConnection and returns the response body as a UTF-8
 * string. Both paths go through readBody, which reads the whole stream and disconnects when it
 * finishes, even on failure.
 */
package com.elrotix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Plain HttpURLConnection requests, so the JVM's proxy settings apply. A failed request or an
 * error status throws.
 */
public class HttpRequestor {

    public String doGet(String url) throws IOException {
        // Sends a GET, which is the default method of a connection.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        return readBody(conn);
    }

    public String DmsPost(String url, String json) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        // Without doOutput the connection refuses to open an output stream for the body.
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        // The stream is closed before the response is read, which ends the request body.
        try (OutputStream out = conn.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return readBody(conn);
    }

    private String readBody(HttpURLConnection conn) throws IOException {
        // For a 4xx or 5xx status, getInputStream throws an IOException, so an error status never
        // returns a body.
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            // The body is decoded as UTF-8 whatever charset the response declares.
            return body.toString(StandardCharsets.UTF_8.name());
        } finally {
            // Runs in finally, so the connection is released even when reading fails.
            conn.disconnect();
        }
    }
}
