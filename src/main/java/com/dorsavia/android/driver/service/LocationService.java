package com.dorsavia.android.driver.service;

import logging.DebugLog;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.dorsavia.android.driver.booking.BookingPhase;
import com.dorsavia.android.driver.network.ApiClient;
import com.dorsavia.android.driver.db.LocationsContentProvider;
import com.dorsavia.android.driver.event.BookingStatusEvent;
import com.dorsavia.android.driver.event.DriverStatusEvent;
import com.dorsavia.android.driver.event.RequestModeEvent;
import com.dorsavia.android.driver.auth.AuthManager;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationService extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener{



    /**
     * Synchronized and returns early if a lock already exists, so repeated calls create only one
     * lock.
     */
    private synchronized void initWakeLock() {
        if(wakeLock != null) {
            return;
        }
        PowerManager powerManager = (PowerManager)this.getApplicationContext().getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"com.dorsavia.android.driver.service.LocationService");
        // With reference counting the lock stays held until releases match acquires, so the single
        // release in onDestroy drops only one count.
        wakeLock.setReferenceCounted(true);
    }


    public void onEvent(BookingStatusEvent status) {
        if (status!= null) {
                /** Handle the Event the booking was successful or cancelled or revoked etc */
                handleBookingStatus(status);
                DebugLog.debug("[LOCATION SERVICE] Received Booking Status Event");
            }
    }



    public void onEvent(DriverStatusEvent status) {
        if (status != null) {
            /** Log the Driver Status Change */
            DebugLog.debug("[LOCATION SERVICE] Received Driver Status Event : " + Integer.toString(status.getState()));
            driverState = status.getState();
        }
    }



    public void onEvent(RequestModeEvent request_mode) {
        if (request_mode != null) {
            DebugLog.debug("[LOCATION SERVICE] Received Request mode Event : " + Integer.toString(request_mode.getMode()));
            // 99 requests a shutdown, 2 forces a location update
            if (request_mode.getMode() == 99) {
                DebugLog.info("[LOCATION SERVICE] Shutdown the service");
                stopLocationUpdates();
                stopSelf();
            } else if (request_mode.getMode() == 2) {
                DebugLog.info("[LOCATION SERVICE] Force a location update");
                if (this.googleApiClient != null) {
                    // getLastLocation returns null when no fix exists yet, and then nothing is sent.
                    Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(this.googleApiClient);
                    if (lastLocation != null) {
                        sendLocationDataToWebsite(lastLocation, true);
                    }
                }
            }
        }

    }



            @Override
    public IBinder onBind(Intent arg0)
    {
        // Binding is not supported; the service runs only through start commands.
        return null;
    }

    /**
     * Register for bus events and set up the wake lock
     */
    @Override
    public void onCreate() {

        DebugLog.info("[LOCATION SERVICE] onCreate called");
        // Registered here and unregistered in onDestroy. Subscribing twice would make the bus
        // throw.
        EventBus.getDefault().register(this);
        initWakeLock();
        // The watchdog in onStartCommand measures from creation until the first check refreshes
        // this.
        lastCheckTime =  System.currentTimeMillis();
        super.onCreate();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DebugLog.info("[LOCATION SERVICE] startCommand called");
        if (intent !=null) {
                DebugLog.info(intent);
        }
        // Sticky booking and driver state is loaded before tracking starts, so the first stored
        // point carries the current booking.
        loadStickyEvents();
        /** Lets make sure if somhow we are still in a state where we are processing locations, that we keep talking to the service
         * and check the start command, if its not returning/or the connected flag isnt true, for over 10 seconds we force
         * a new location connect
         */
        try {
            /** Some times currentlyProcessingLocation gets set to true but the location request was never connected, lets reset the flag
             */
            if ((System.currentTimeMillis()- lastCheckTime) > 10000L) {

                DebugLog.info("[LOCATION SERVICE] 10 seconds since the last check to see if the googleplay service was running properly");
                // The client exists but is neither connected nor connecting, so the flag is left
                // over from a connection that never came up.
                if (googleApiClient != null && !googleApiClient.isConnected() && !googleApiClient.isConnecting()) {
                    processingLocation = false;
                    DebugLog.info("[LOCATION SERVICE] put the flag currentlyProcessingLocation down to force the service, client not null and service not connecting/connected");
                }
                /** If the google api is null then we need to put the flag down to make sure we can start/successfully connect */
                if (googleApiClient == null&&processingLocation) {
                    processingLocation = false;
                    DebugLog.info("[LOCATION SERVICE] put the flag currentlyProcessingLocation down to force the service, client null and flag up since > 10 Secs");
                }

            }
        } catch(Exception e) {
            DebugLog.info("[LOCATION SERVICE] onStartCommand tried to force the google Api Connection",e);
        }
        if(!processingLocation) {
            // Reference counting is on, so every acquire adds a count that needs its own release.
            // When START_FLAG_REDELIVERY is set, the lock is acquired again even if it is already
            // held.
            if(wakeLock != null && (!wakeLock.isHeld()||(flags & START_FLAG_REDELIVERY) != 0)) {
                wakeLock.acquire();
            }
            DebugLog.debug("[LOCATION SERVICE]  Currently not processing location, I will start tracking");
            processingLocation = true;
            this.startTracking(startId);
        } else {
            lastCheckTime =  System.currentTimeMillis();
        }
        DebugLog.debug("[LOCATION SERVICE] Received start id " + startId + ": " + intent + " currently processing Location ? = " + Boolean.toString(processingLocation));
        // The system will not recreate the service after killing it, so tracking resumes only on
        // the next explicit start.
        return START_NOT_STICKY;
    }
    /** Build and connect the Google Api client if Google Play Services are available */
    private void startTracking(int startId) {
        DebugLog.debug("[LOCATION SERVICE] startTracking");
        int resp = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resp == ConnectionResult.SUCCESS) {
                googleApiClient = new GoogleApiClient.Builder(this)
                        .addApi(LocationServices.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .build();

                if (!googleApiClient.isConnected() && !googleApiClient.isConnecting()) {
                    googleApiClient.connect();
                }
        }
        else {
            DebugLog.debug("[LOCATION SERVICE] unable to connect to google play services.");
            this.stopSelf();
        }
    }


    @Override
    public void onDestroy() {
        DebugLog.info("[LOCATION SERVICE] onDestroy called");
        EventBus.getDefault().unregister(this);
        stopLocationUpdates();
        /** We try to release the wakeLock 1 last time JUST IN CASE SOMETHING GOT screwed along the way**/
        try {
            // Releasing a lock that is not held throws, so the release is wrapped in a catch.
            wakeLock.release();
        } catch (Exception e) {
            DebugLog.info("[LOCATION SERVICE] release wake lock failed",e);
        }
        super.onDestroy();
    }

    /**
     * bookingPk and phase are replaced by every event, including inactive ones, so stored and
     * uploaded points follow the latest booking.
     */
    public void handleBookingStatus(BookingStatusEvent status) {
        this.bookingPk = status.getBookingPk();
        this.bookingPhase = status.getState();
        this.bookingActive = BookingPhase.isActive(bookingPhase);
        DebugLog.debug("[LOCATION SERVICE] Booking PK:" + bookingPk);
        DebugLog.debug("[LOCATION SERVICE] Booking Phase:" + Integer.toString(bookingPhase));
        if (bookingActive) {
            DebugLog.debug("[LOCATION SERVICE] Booking Active");
        } else {
            DebugLog.debug("[LOCATION SERVICE] Booking not active");
        }

    }

    /**
     * Only the raw offset is used, so daylight saving is not applied. For example, 19800000 ms
     * gives 19800 s, hours 5, minutes 30, and "+05:30". -12600000 ms gives hours -3 (division
     * truncates toward zero) and minutes |(-12600+10800)/60| = 30, so "-03:30". A zero offset
     * returns "Z".
     */
    private String formatUtcOffset(TimeZone tz) {
        String offset = "Z";
        if (tz.getRawOffset() != 0) {
            int offsetSeconds = (int) (tz.getRawOffset() / 1000L);
            int hours = offsetSeconds / 3600;
            int minutes = Math.abs((offsetSeconds - (3600 * hours)) / 60);
            String hours_sign = (hours >= 0) ? "+" : "-";
            offset = hours_sign + String.format(Locale.ENGLISH, "%02d", Math.abs(hours)) +
                    ":" + String.format(Locale.ENGLISH, "%02d", minutes);
        }
        return offset;
    }

    /**
     * Used only for debug logging. Returns 0 when the provider gives no cursor.
     */
    private int getLocationCount()
    {
        int count=0;
        String [] columns = new String [] {"lat","lng"};
        Cursor c =  getContentResolver().query(LocationsContentProvider.CONTENT_URI, columns, null, null, null);
        try {
            if(c != null)
            {
                count=c.getCount();
                DebugLog.debug("[SQLITE LOCATION] Get COUNT: "+Integer.toString(count));
            }
        } catch(Exception e) {
            DebugLog.info("[SQLITE LOCATION]", e);
        } finally {
            if(c!=null)
            {
                c.close();
            }
        }
       return count;
    }

    private void storeLocation(Location location)
    {
        ContentValues values = new ContentValues();
        values.put("lng", location.getLongitude());
        values.put("lat", location.getLatitude());
        values.put("acu",location.getAccuracy());
        if (location.hasBearing()) {
            values.put("bea", location.getBearing());
        } else {
            // When no bearing is available 0.0 is stored, which cannot be told apart from a true
            // bearing of north.
            values.put("bea",0.0);
        }
        /** Get the simple date string */
        String dateString = "";

        /** Before API level 18 the timezone offset is appended manually
         **/
        if (android.os.Build.VERSION.SDK_INT >= 18) {
            SimpleDateFormat dateFormat = new SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ssZZZZZ",Locale.ENGLISH);
            dateFormat.setTimeZone(TimeZone.getDefault());
            Date date = new Date();
            dateString = dateFormat.format(date);
        } else {
            SimpleDateFormat dateFormat = new SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss",Locale.ENGLISH);
            dateFormat.setTimeZone(TimeZone.getDefault());
            Date date = new Date();
            dateString = dateFormat.format(date) + formatUtcOffset(TimeZone.getDefault());
        }
        values.put("time",dateString);
        // Rows stored outside an active booking have no booking_pk, so the upload query never
        // selects them.
        if (this.bookingActive) {
            values.put("booking_pk", bookingPk);
        }
        getContentResolver().insert(LocationsContentProvider.CONTENT_URI,values);
        if (DebugLog.enabled) {
            getLocationCount();
        }
    }

    /**
     * Called by the fused location provider with each new location.
     */
    @Override
    public void onLocationChanged(Location location) {
        /** The location could be queued, which means we could receive the first null update if it was queued and the Google Play Services connected
         * and then connected again ..this could happen if the user turns on/off their location on their device*/
        DebugLog.debug("[LOCATION SERVICE] GPS Service started onlocationchanged");
        if (location != null) {
            DebugLog.debug("[LOCATION SERVICE] position: "
                    + location.getLatitude() + ", " + location.getLongitude()
                    + " accuracy: " + location.getAccuracy()
                    + " bearing: " + location.getBearing() + " speed: "+ location.getSpeed());
            /** Update the Sticky Driver Location Event */
            EventBus.getDefault().postSticky(location);
            /** We are calling the location update method here as well since its a good place to handle if we are offline when we get a location
             * It may queue to SQL in the storeLocation and then if we are online post the batch to the server
             */
            storeLocation(location);
            sendLocationDataToWebsite(location,false);
            DebugLog.info("[LOCATION SERVICE] onlocation non null");
        }
        
    }




    /** Load the cached sticky state for booking/driver
     *
     */
    public void loadStickyEvents() {
        DriverStatusEvent status = EventBus.getDefault().getStickyEvent(DriverStatusEvent.class);
        if (status != null) {
            this.driverState = status.getState();
        }
        BookingStatusEvent message = EventBus.getDefault().getStickyEvent(BookingStatusEvent.class);
        if (message != null) {
            handleBookingStatus(message);
        }

    }

    /** Disconnect from Google Play services */
    public void stopLocationUpdates() {
        DebugLog.info("[LOCATION SERVICE] stopLocationUpdates called");
        // The flag is cleared before disconnecting, so a later start reconnects.
        this.processingLocation = false;
        if (googleApiClient != null && googleApiClient.isConnected()) {
            DebugLog.info("[LOCATION SERVICE] stopLocationUpdates -> google api disconnect called");
            googleApiClient.disconnect();
        }
    }



    /** Google Play Services API connected so lets get going and request location updates */
    @Override
    public void onConnected(Bundle bundle) {

        DebugLog.info("[LOCATION SERVICE] onConnected");
        locationRequest = LocationRequest.create();
        // The 10 s interval matches the 10 s send throttle, so most fixes can be sent.
        locationRequest.setInterval(10000L);
        locationRequest.setFastestInterval(10000L);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        if (googleApiClient != null) {
            DebugLog.debug("[LOCATION SERVICE] Google API client exists !!");
            try {
                /** Added this because onConnected gets triggered twice but there needs not be a
                 * double location listener added to FUSED
                 */
                if (googleApiClient.isConnected()) {


                    LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);

                } else {
                    googleApiClient.connect();
                }

            } catch (IllegalStateException e) {
                DebugLog.info("[LOCATION SERVICE] Exception modifying the current location listener",e);
            }
        }else {
            DebugLog.debug("[LOCATION SERVICE] Google API client is not connected ...stopping");
            this.stopSelf();

        }
    }
    @Override
    public void onConnectionFailed(ConnectionResult result) {

        /** Error connectiong to google play services */
        DebugLog.warning("[LOCATION SERVICE] onConnectionFailed Error code : " + Integer.toString(result.getErrorCode()));
        // Clearing the flag lets a later onStartCommand start tracking again instead of waiting
        // for the watchdog.
        this.processingLocation  = false;
        /** lets stop ourself but we could restart on the next call but that could keep the service up when you are in online yet not logged in.  */
        this.stopSelf();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // A suspended connection is treated like a failure, so the next start reconnects from
        // scratch.
        this.processingLocation = false;
        DebugLog.warning("[LOCATION SERVICE] GoogleApiClient connection has been suspended");
        this.stopSelf();
    }

    /**
     * Tasks specific to the location sending should be done here.
     */

    protected void sendLocationDataToWebsite(Location location,boolean forceUpdate) {

        long currentTimeMs = System.currentTimeMillis();
        DebugLog.info("[LOCATION SERVICE] sendLocationDataToWebsite forced:" + Boolean.toString(forceUpdate));
        long deltaMs = currentTimeMs - lastSendTime;
        /** Skip the update if the last one was sent less than 10 seconds ago */
        if (deltaMs <  10000L) {
            DebugLog.info("[LOCATION SERVICE] Location update not sent because time between last update and now is < 5s");
            return ;
        }
        /** If we have already sent a location update less than 20 meters away within the last 30 seconds we will not bother */
        if (lastSentLocation  != null && lastSentLocation.distanceTo(location)<20.0F && deltaMs < 30000L) {
            DebugLog.info("[LOCATION SERVICE] Location update not sent because distance since last update is <20m");
            return;
        }
        JSONObject jsonParams = new JSONObject();
        DebugLog.info("[LOCATION SERVICE] send location data to website called");
        /** Get the access token */
        String token = AuthManager.getInstance(null).getToken();
        DebugLog.debug("[LOCATION SERVICE] token present:" + (token != null));
        try {

            DebugLog.debug("[LOCATION SERVICE] json:"+jsonParams.toString(4));
        } catch(Exception e) {
            DebugLog.info("[LOCATION SERVICE] Could not parse the json payload", e);

        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences settings = getSharedPreferences("com.dorsavia.gpstracker.prefs",Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();

        if (preferences.getBoolean("firstTimeGettingPosition", true)) {
            // We don't want to check the previous position if this is
            // the first the service has run...
            editor.putBoolean("firstTimeGettingPosition", false);
        } else {
            Location previousCoords = new Location("");
            previousCoords.setLatitude(preferences.getFloat(
                    "previousLatitude", 0));
            previousCoords.setLongitude(preferences.getFloat(
                    "previousLongitude", 0));
        }

        String url = "";
        /** Preserve the current location that we want to later store as the last location */
        editor.putFloat("previousLatitude", (float)location.getLatitude());
        editor.putFloat("previousLongitude", (float)location.getLongitude());

        // apply writes to disk asynchronously, and the values are visible in memory at once.
        editor.apply();
        try {

            jsonParams.put("latitude", location.getLatitude());
            jsonParams.put("longitude", location.getLongitude());
            if (location.hasSpeed()) {
                jsonParams.put("speed", location.getSpeed());
            }
            if (location.hasBearing()) {
                jsonParams.put("bearing",location.getBearing());
            }

            // Stored points are attached only during an active booking or a forced update. Only
            // rows whose booking_pk equals the current bookingPk are selected.
            if (bookingActive || forceUpdate) {
                String [] columns = new String [] {"lat","lng",
                "acu","bea","time","booking_pk"};
                String whereClause = "(" + "booking_pk" + "=?)";
                String[] whereArgs = {bookingPk};
                Cursor c =  getContentResolver().query(LocationsContentProvider.CONTENT_URI, columns, whereClause, whereArgs, null);
                try {
                    JSONObject rootJsonObject = new JSONObject();
                    JSONArray jsonArray = new JSONArray();
                    if (c != null) {
                        if (c.moveToFirst()) {
                            do {
                                JSONObject jsonLocationPoint = new JSONObject();
                                jsonLocationPoint.put("lng",c.getDouble(c.getColumnIndex("lng")));
                                jsonLocationPoint.put("lat", c.getDouble(c.getColumnIndex("lat")));
                                jsonLocationPoint.put("acu", c.getDouble(c.getColumnIndex("acu")));
                                jsonLocationPoint.put("t", c.getString(c.getColumnIndex("time")));
                                jsonLocationPoint.put("bea", c.getDouble(c.getColumnIndex("bea")));
                                jsonLocationPoint.put("src", "fused");
                                jsonArray.put(jsonLocationPoint);
                            } while (c.moveToNext());
                        }
                        DebugLog.debug("[SQLITE LOCATION] Get COUNT: "+Integer.toString(c.getCount()));
                        c.close();
                    }
                    rootJsonObject.put("booking_pk",bookingPk);
                    rootJsonObject.put("location_points",jsonArray);
                    jsonParams.put("tracking_data", rootJsonObject);
                } catch(Exception e) {
                    DebugLog.info("[SQLITE LOCATION]" ,e);
                } finally {
                    if(c!=null)
                    {
                        c.close();
                    }
                }
            }





        } catch (JSONException e) {
            DebugLog.info("[SQLITE LOCATION] Error building the json structure",e);
        }

        url = preferences.getString("defaultUploadWebsite","https://api.fleet.example/driver/v1/driver/location");
        // The token is appended even when null, but the request below is made only when a token
        // exists.
        url += "?access_token="+token;
        /** Only send when a token is available */
        if (token != null) {
            try {
                DebugLog.info("[LOCATION SERVICE] location update payload:"+jsonParams.toString(4));
            } catch (Exception e) {
                DebugLog.info("Could not Stringify the json params");
            }
            // The handler keeps url, payload and location so it can log the response and record
            // the sent position.
            ApiClient.postJson(context, url, jsonParams, new UploadResponseHandler(this,url,jsonParams,location));
        }
    }


    private PowerManager.WakeLock wakeLock;
    private Context context;
    private LocationRequest locationRequest;
    private GoogleApiClient googleApiClient;
    private boolean processingLocation = false;
    long lastSendTime = 0;
    Location lastSentLocation;
    private long lastCheckTime = 0;
    private boolean bookingActive = false;
    private String bookingPk ="";
    private int bookingPhase = BookingPhase.NONE;
    private int driverState;



}
