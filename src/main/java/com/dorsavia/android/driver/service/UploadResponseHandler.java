package com.dorsavia.android.driver.service;

import logging.DebugLog;

import android.database.Cursor;
import android.location.Location;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.dorsavia.android.driver.network.ApiClient;
import com.dorsavia.android.driver.db.LocationsContentProvider;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

class UploadResponseHandler extends AsyncHttpResponseHandler {

    final LocationService service;
    final String url;
    final JSONObject payload;
    final Location location;
    final long lastRowId;

    UploadResponseHandler(LocationService service, String url, JSONObject payload, Location location) {
        this.service = service;
        this.url = url;
        this.payload = payload;
        this.location = location;
        // Only the rows stored up to now can be in this upload, so rows stored while it is in
        // flight are kept for a later one.
        try (Cursor c = service.getContentResolver().query(LocationsContentProvider.CONTENT_URI,
                new String[] {"MAX(_id)"}, null, null, null)) {
            this.lastRowId = c != null && c.moveToFirst() ? c.getLong(0) : 0;
        }
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
        // The HTTP status code was in the 2xx range
        if (DebugLog.enabled) {
            ApiClient.logResponse("[DRIVERAPP]", "[LOCATION SERVICE] sendLocationDataToWebsite - success", url, payload,
                    response, headers, statusCode, null);
        }
        service.getContentResolver().delete(LocationsContentProvider.CONTENT_URI, "_id<=?",
                new String[] {Long.toString(lastRowId)});
        // The send time is recorded only on success, so after a failure the next location is not
        // held back by the 10 s throttle.
        service.lastSendTime = System.currentTimeMillis();
        // A copy is kept so later changes to the passed Location do not affect the distance check.
        service.lastSentLocation = new Location(location);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
        // The HTTP status code was OUTSIDE the 2xx range
        if (DebugLog.enabled) {
            ApiClient.logResponse("[DRIVERAPP]", "[LOCATION SERVICE] sendLocationDataToWebsite - failure", url, payload,
                    response, headers, statusCode, throwable);
        }
    }

}
