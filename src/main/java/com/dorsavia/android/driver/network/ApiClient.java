/*
 * Static helpers over one shared asynchronous HTTP client. postJson sends a JSON object as a UTF-8
 * body with the application/json content type. logResponse writes one info line describing an HTTP
 * answer, for debugging.
 */
package com.dorsavia.android.driver.network;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import logging.DebugLog;

import org.json.JSONObject;

/** The app's HTTP calls; answers reach the handler on the calling thread's looper. */
public final class ApiClient {

    /**
     * One client for every call, so its settings and worker threads are shared across the whole
     * app.
     */
    private static final AsyncHttpClient client = new AsyncHttpClient();

    public static void postJson(Context context, String url, JSONObject json, AsyncHttpResponseHandler handler) {
        client.post(context, url, new StringEntity(json.toString(), "UTF-8"), "application/json", handler);
    }

    public static void logResponse(String label, String message, String url, JSONObject payload, byte[] response,
                                   Header[] headers, int statusCode, Throwable throwable) {
        // A null body, as when the request failed before any answer arrived, logs as an empty
        // string; bytes are decoded as UTF-8.
        String body = response == null ? "" : new String(response, StandardCharsets.UTF_8);
        // Goes through DebugLog.info, so the line is dropped while DebugLog is disabled; a null
        // payload prints as "null".
        DebugLog.info(label + " " + message + " status: " + statusCode + " url: " + url + " payload: " + payload
                + " headers: " + Arrays.toString(headers) + " response: " + body, throwable);
    }
}
