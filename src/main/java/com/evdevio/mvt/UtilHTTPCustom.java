/*
 * Sends GET or URL-encoded form POST requests and returns the response body as UTF-8 text. Both
 * public entry points funnel into request, which opens a fresh connection on each try and returns
 * on the first 2xx answer. Timeouts are 10 s to connect and 20 s per read.
 */
package com.evdevio.mvt;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Plain GET and form POST over HttpURLConnection. A request is tried up to MAX_TRIES times; when
 * every try fails, MaxRetriesException carries the last HTTP code (-1 when no answer came).
 */
public class UtilHTTPCustom {
    private static final int MAX_TRIES = 3;

    public static class MaxRetriesException extends Exception {
        private final int code;

        public MaxRetriesException(int code) {
            super("HTTP " + code);
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    public static String GetResponse(String url) throws MaxRetriesException {
        return request(url, null);
    }

    public static String Post(String url, Map<String, String> params) throws MaxRetriesException {
        StringBuilder body = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : params.entrySet()) {
                // An ampersand goes only between pairs, and keys and values are form-encoded in
                // the map's iteration order; {a=1, b=x y} becomes a=1&b=x+y. An empty map gives an
                // empty body, which still makes a POST because the body is not null.
                if (body.length() > 0)
                    body.append('&');
                body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
        } catch (java.io.UnsupportedEncodingException e) {
            // The JVM always supports UTF-8, so this branch is not reached in practice.
            throw new AssertionError(e);
        }
        return request(url, body.toString());
    }

    /**
     * A null body means GET, and any non-null body, even an empty one, means POST.
     */
    private static String request(String url, String body) throws MaxRetriesException {
        // This stays -1 if no try ever receives a status, for example when every connect times
        // out. Otherwise it keeps the most recent status any try received.
        int code = -1;
        for (int i = 0; i < MAX_TRIES; i++) {
            HttpURLConnection con = null;
            try {
                // Only spaces are escaped here; any other character that needs escaping must
                // already be encoded by the caller.
                con = (HttpURLConnection) new URL(url.replace(" ", "%20")).openConnection();
                con.setConnectTimeout(10000);
                con.setReadTimeout(20000);
                if (body != null) {
                    con.setDoOutput(true);
                    con.setRequestMethod("POST");
                    con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream os = con.getOutputStream();
                    os.write(body.getBytes("UTF-8"));
                    os.close();
                }
                // A non-2xx status falls out of this block without throwing, so it is retried just
                // like an exception; a 404 is requested three times before
                // MaxRetriesException(404).
                code = con.getResponseCode();
                if (code >= 200 && code < 300) {
                    InputStream is = con.getInputStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int n;
                    while ((n = is.read(buffer)) != -1)
                        out.write(buffer, 0, n);
                    is.close();
                    return out.toString("UTF-8");
                }
            } catch (Exception e) {
                // Any failure, including a timeout partway through the read, is only logged, and
                // the next try starts over from a new connection.
                e.printStackTrace();
            } finally {
                // The finally block disconnects on every path, including the successful return.
                if (con != null)
                    con.disconnect();
            }
        }
        throw new MaxRetriesException(code);
    }
}
