package com.duapps.ad.base;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Makes one GET request to the ad server on the calling thread and hands the JSON reply to a
 * callback. The server's timestamp travels both ways in the "ts" header: the caller sends the
 * value it stored from the last reply, and the reply's value comes back in HttpResponse.timestamp.
 */
public class HttpRequester {
    private static final int TIMEOUT_MS = 15000;

    /**
     * Gets the outcome of a request.
     */
    public interface HttpCallback {
        /**
         * A 200 reply whose body is a JSON object.
         */
        void onResponse(int responseCode, HttpResponse response);

        /**
         * Any other reply (204 means the server has no ads), a body that is not JSON, or no
         * connection at all (code -1).
         */
        void onFailure(int responseCode, String errorMsg);
    }

    /**
     * The JSON body of a reply and the server's timestamp.
     */
    public static class HttpResponse {
        public JSONObject json;
        public long timestamp;

        @Override
        public String toString() {
            return "HttpResponse{timestamp=" + timestamp + ", json=" + json + "}";
        }
    }

    public static void request(URL url, HttpCallback callback, long timestamp) {
        HttpURLConnection connection = null;
        int responseCode = -1;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (timestamp > 0) {
                connection.setRequestProperty("ts", String.valueOf(timestamp));
            }
            responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                callback.onFailure(responseCode, connection.getResponseMessage());
                return;
            }
            HttpResponse response = new HttpResponse();
            response.json = new JSONObject(readBody(connection.getInputStream()));
            response.timestamp = connection.getHeaderFieldLong("ts", 0L);
            callback.onResponse(responseCode, response);
        } catch (IOException e) {
            ToolboxLog.logDebugWithError("HttpRequester", "request failed: " + url, e);
            callback.onFailure(responseCode, e.toString());
        } catch (JSONException e) {
            ToolboxLog.logDebugWithError("HttpRequester", "reply is not JSON: " + url, e);
            callback.onFailure(responseCode, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readBody(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
