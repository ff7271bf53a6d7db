/*
 * Posts a refresh token as JSON to the refresh URL and returns the new access and refresh tokens
 * read from the JSON reply. Every failure path ends in null, so callers need only a null check.
 * Failures include missing arguments, a non-2xx status, network errors and a reply lacking either
 * field.
 */
package dev.peldenex.snore;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * refresh 토큰으로 새 토큰 쌍 {access, refresh}을 받는다. 실패하면 null.
 */
public final class TokenRefresher {

    public static String[] refresh(Context context, String refreshUrl, String refreshToken) {
        if (refreshUrl == null || refreshUrl.isEmpty() || refreshToken == null || refreshToken.isEmpty()) {
            return null;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(refreshUrl).openConnection();
            try {
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(new JSONObject().put("refresh_token", refreshToken).toString().getBytes("UTF-8"));
                }
                // getResponseCode sends the request and waits for the status. A 401, for example,
                // is logged as refresh -> 401 and yields null.
                int responseCode = connection.getResponseCode();
                if (responseCode < 200 || responseCode >= 300) {
                    Log.w("TokenRefresher", "refresh -> " + responseCode);
                    return null;
                }
                try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
                    // The \A delimiter makes the whole body one token. An empty body throws, which
                    // the outer catch turns into null.
                    JSONObject body = new JSONObject(scanner.useDelimiter("\\A").next());
                    return new String[] {body.getString("access_token"), body.getString("refresh_token")};
                }
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            Log.w("TokenRefresher", "refresh failed: " + e.getMessage());
            return null;
        }
    }
}
