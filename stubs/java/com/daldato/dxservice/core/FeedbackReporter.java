package com.daldato.dxservice.core;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the outside feedback client (dxservice). It posts the feedback as JSON to the
 * "feedback" address given to StatsConfig and answers whether the server took it (a 2xx reply).
 * With no address, or an address that cannot be reached, it answers false, so the caller keeps
 * the feedback for a later try.
 */
public class FeedbackReporter {

    public static boolean report(Context context, String packageName, String version, String message,
                                 Object extra) {
        String url = StatsConfig.getServerUrl("feedback");
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        HttpURLConnection connection = null;
        try {
            JSONObject body = new JSONObject();
            body.put("pkg", packageName);
            body.put("version", version);
            body.put("message", message);
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            int code = connection.getResponseCode();
            return code >= 200 && code < 300;
        } catch (Exception e) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
