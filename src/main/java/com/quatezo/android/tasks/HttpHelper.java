package com.quatezo.android.tasks;

import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Common headers and execution for the web-service calls made by the tasks.
 */
public class HttpHelper {

    // Placeholder credential, like the api-key=YOUR_API_KEY parameters of the URLs.
    private static final String AUTH_TOKEN = "YOUR_API_KEY";

    public static void addZpUserAgent(HttpURLConnection request) {
        request.setRequestProperty("User-Agent", "Quatezo Android/" + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
    }

    public static void addZpAuthHeader(HttpURLConnection request) {
        request.setRequestProperty("Authorization", "Bearer " + AUTH_TOKEN);
    }

    /**
     * GET when body is null, otherwise POST of the body as given (UTF-8). Returns the response body
     * for a 2xx code and throws UnexpectedResponseCodeException for any other.
     */
    public static InputStream executeHttpRequest(HttpURLConnection request, String body) throws IOException {
        if (body != null) {
            request.setRequestMethod("POST");
            request.setDoOutput(true);
            OutputStream out = request.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
        }

        int responseCode = request.getResponseCode();
        if (responseCode < 200 || responseCode >= 300) {
            throw new UnexpectedResponseCodeException(responseCode);
        }
        return request.getInputStream();
    }

    public static String executeAndParseHttpRequest(HttpURLConnection request, String body) throws IOException {
        InputStream in = executeHttpRequest(request, body);
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            content.write(buffer, 0, read);
        }
        in.close();
        return content.toString("UTF-8");
    }

    public static class UnexpectedResponseCodeException extends IOException {
        private final int responseCode;

        public UnexpectedResponseCodeException(int responseCode) {
            super("Unexpected HTTP response code " + responseCode);
            this.responseCode = responseCode;
        }

        public int getResponseCode() {
            return responseCode;
        }
    }
}
