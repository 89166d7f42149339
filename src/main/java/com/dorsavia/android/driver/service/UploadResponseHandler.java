package com.dorsavia.android.driver.service;

import logging.DebugLog;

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

    UploadResponseHandler(LocationService service, String url, JSONObject payload, Location location) {
        super();
        this.service = service;
        this.url = url;
        this.payload = payload;
        this.location = location;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
        // The HTTP status code was in the 2xx range
        if (DebugLog.enabled) {
            String message = "[LOCATION SERVICE] sendLocationDataToWebsite - success";
            String label = "[DRIVERAPP]";
            ApiClient.logResponse(label, message, url, payload, response, headers, statusCode, null);
        }
        // A null selection deletes every stored point, not only the ones included in this payload.
        service.getContentResolver().delete(LocationsContentProvider.CONTENT_URI, null, null);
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
            String message = "[LOCATION SERVICE] sendLocationDataToWebsite - failure";
            String label = "[DRIVERAPP]";
            ApiClient.logResponse(label, message, url, payload, response, headers, statusCode, throwable);
        }
    }

}
