/*
 * Robolectric tests that start LocationService against a local FleetApi server, feed it simulated
 * platform fixes on the main looper, and check several outcomes: the rows it stores through the
 * locations provider, what it posts on the EventBus, what it logs and the JSON it uploads. Each
 * test gets a fresh server on a port the OS picks, and its URL goes into the defaultUploadWebsite
 * preference. A test signs in by writing the token preference before the upload it expects.
 * Uploads travel over real HTTP on other threads, so tests that expect answers poll the log with
 * awaitAnswers. tearDown destroys the service, clears sticky events from the shared default bus
 * and stops the server, so no state carries into the next test.
 */
package com.dorsavia.android.driver.service;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.dorsavia.android.driver.auth.AuthManager;
import com.dorsavia.android.driver.booking.BookingPhase;
import com.dorsavia.android.driver.db.LocationsContentProvider;
import com.dorsavia.android.driver.event.BookingStatusEvent;
import com.dorsavia.android.driver.event.DriverStatusEvent;
import com.dorsavia.android.driver.event.RequestModeEvent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import de.greenrobot.event.EventBus;
import fleet.FleetApi;

import java.time.Duration;
import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

/** The service as the system and the app drive it, uploading to the fleet API replacement on this machine. */
@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

    private static final String TOKEN = "driver-token";

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * The process-wide default bus, the same one the service registers on, which is why tearDown
     * clears its sticky events.
     */
    private final EventBus bus = EventBus.getDefault();
    private FleetApi fleet;
    private ServiceController<LocationService> controller;

    @Before
    public void setUp() throws Exception {
        // The service reads the wall clock; Robolectric's starts near zero.
        SystemClock.setCurrentTimeMillis(Instant.parse("2026-12-15T12:00:00Z").toEpochMilli());
        // Port 0 lets the OS choose a free port; url() reports the one actually bound.
        fleet = new FleetApi(0, TOKEN);
        // commit, not apply, so the preference is written before the service can read it.
        preferences.edit().putString("defaultUploadWebsite", fleet.url()).commit();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
        // Sticky events outlive a test on the default bus; without this, a booking posted in one
        // test would reach the next test's service when it registers.
        bus.removeAllStickyEvents();
        fleet.close();
    }

    private void signIn(String token) {
        preferences.edit().putString(AuthManager.TOKEN_KEY, token).commit();
    }

    private LocationService start() {
        controller = Robolectric.buildService(LocationService.class, new Intent(app, LocationService.class));
        // Flags 0 and start id 1, as for a first start. Idling the main looper lets the
        // GoogleApiClient connect callback, which is posted there, run, so tracking is requested
        // before start returns.
        controller.create().startCommand(0, 1);
        shadowOf(getMainLooper()).idle();
        return controller.get();
    }

    private void pass(int seconds) {
        // Advances Robolectric's clocks by the given seconds and runs the main-looper tasks that
        // fall due in that span.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Accuracy 4 m; speed and bearing stay unset, so Location reports bearing 0.
        location.setAccuracy(4f);
        return location;
    }

    /** The device reports the fix, ten seconds after the last one as the requested interval asks. */
    private Location report(Location location) {
        pass(10);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The LocationManager shadow hands the fix to listeners registered with the platform
        // location service, which is where the fused provider's requests end up.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Runs the listener callback and whatever it posts, so rows and events exist before the
        // caller inspects them.
        shadowOf(getMainLooper()).idle();
        return location;
    }

    private Location report(double latitude, double longitude) {
        return report(fix(latitude, longitude));
    }

    private int logged(String text) {
        // Counts captured log lines containing the text over the test so far, so a count only ever
        // grows.
        return (int) ShadowLog.getLogs().stream().filter(item -> item.msg.contains(text)).count();
    }

    /** Waits until the app has logged the answers to this many uploads. */
    private void awaitAnswers(int count) throws InterruptedException {
        // Polls up to 1000 times at 10 ms, about ten seconds, idling the main looper each round so
        // the HTTP answer callbacks posted there can run. The assertion then fails whether the
        // count was never reached or was exceeded.
        for (int i = 0; i < 1000 && logged("sendLocationDataToWebsite - ") < count; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(count, logged("sendLocationDataToWebsite - "));
    }

    private JSONObject upload(int index) throws Exception {
        // Index 0 is the oldest upload the server accepted; refused uploads never enter the list.
        return new JSONObject(fleet.taken.get(index));
    }

    private Cursor rows() {
        // No projection, selection or order: every row with every column.
        return app.getContentResolver().query(LocationsContentProvider.CONTENT_URI, null, null, null, null);
    }

    private int rowCount() {
        try (Cursor rows = rows()) {
            return rows.getCount();
        }
    }

    @Test
    public void startTracksThroughPlayServicesAndStoresTheDevicesFix() {
        LocationService service = start();
        // Even with no token, a start must register on the bus, hold a wake lock and store a
        // reported fix.
        assertTrue(bus.isRegistered(service));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        report(19.43, -99.13);
        assertEquals(1, rowCount());
    }

    @Test
    public void fixIsStoredAndPostedOnTheBus() {
        start();
        Location location = report(19.43, -99.13);
        assertEquals(location, bus.getStickyEvent(Location.class));
        try (Cursor rows = rows()) {
            rows.moveToFirst();
            assertEquals(19.43, rows.getDouble(rows.getColumnIndex("lat")), 1e-9);
            assertEquals(-99.13, rows.getDouble(rows.getColumnIndex("lng")), 1e-9);
            assertEquals(4.0, rows.getDouble(rows.getColumnIndex("acu")), 1e-9);
            // Bearing was never set, so exactly zero is expected.
            assertEquals(0.0, rows.getDouble(rows.getColumnIndex("bea")), 0);
            // Only the date-and-time shape is checked, with the year taken from the wall clock set
            // in setUp.
            assertTrue(rows.getString(rows.getColumnIndex("time")).matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d.+"));
            // No booking event was posted, so the row is tied to no booking.
            assertTrue(rows.isNull(rows.getColumnIndex("booking_pk")));
        }
    }

    @Test
    public void fixIsUploadedWithTheTokenAndTheStoredRowsCleared() throws Exception {
        signIn(TOKEN);
        start();
        Location location = fix(19.5, -99.2);
        location.setSpeed(12.5f);
        location.setBearing(90f);
        report(location);
        awaitAnswers(1);

        JSONObject sent = upload(0);
        assertEquals(19.5, sent.getDouble("latitude"), 1e-9);
        assertEquals(-99.2, sent.getDouble("longitude"), 1e-9);
        assertEquals(12.5, sent.getDouble("speed"), 1e-6);
        assertEquals(90.0, sent.getDouble("bearing"), 1e-6);
        // Without an active booking, the payload carries no tracking_data.
        assertFalse(sent.has("tracking_data"));
        // A successful answer clears the stored rows and keeps the sent position as float
        // preferences.
        assertEquals(0, rowCount());
        assertEquals(19.5f, preferences.getFloat("previousLatitude", 0), 0);
        assertEquals(-99.2f, preferences.getFloat("previousLongitude", 0), 0);

        // The fleet API can't answer while the test holds its list: a fix near the last sent one is
        // stored while the next upload is in flight, and that upload's answer keeps it.
        synchronized (fleet.taken) {
            // Collections.synchronizedList locks on the list itself, so the server's taken.add
            // blocks while this block runs. The 19.6 fix, about 11 km from 19.5 and 10 s later, is
            // sent. The 19.50005 fix lies about 5.6 m from the first upload's 19.5, so it is
            // stored but not sent, and its row is the one left after the second answer.
            report(19.6, -99.2);
            report(19.50005, -99.2);
        }
        awaitAnswers(2);
        assertEquals(1, rowCount());
    }

    @Test
    public void activeBookingsFixesAreStoredWithItAndUploadedAsTrackingData() throws Exception {
        // Posted sticky before start, so the service receives it when it registers, as for a
        // booking already under way.
        bus.postSticky(new BookingStatusEvent("B-17", BookingPhase.ON_TRIP));
        signIn(TOKEN);
        start();
        report(19.43, -99.13);
        awaitAnswers(1);

        // tracking_data pairs the booking key with the stored rows as location_points, using the
        // column names lat, lng and acu plus src and t.
        JSONObject tracking = upload(0).getJSONObject("tracking_data");
        assertEquals("B-17", tracking.getString("booking_pk"));
        JSONArray points = tracking.getJSONArray("location_points");
        assertEquals(1, points.length());
        JSONObject point = points.getJSONObject(0);
        assertEquals(19.43, point.getDouble("lat"), 1e-9);
        assertEquals(-99.13, point.getDouble("lng"), 1e-9);
        assertEquals(4.0, point.getDouble("acu"), 1e-9);
        assertEquals(0.0, point.getDouble("bea"), 0);
        // src is "fused" even though the fix came from the GPS provider.
        assertEquals("fused", point.getString("src"));
        // The wall clock set in setUp puts t in the 2000s.
        assertTrue(point.getString("t").startsWith("20"));
    }

    @Test
    public void onlyTheBookingsRowsAreInItsTrackingData() throws Exception {
        start();
        report(19.40, -99.10);
        // A plain post reaches the already registered service. The first fix, stored with no
        // booking and no token, must not appear among B-18's points; only the second fix's 19.45
        // may.
        bus.post(new BookingStatusEvent("B-18", BookingPhase.ACCEPTED));
        signIn(TOKEN);
        report(19.45, -99.15);
        awaitAnswers(1);

        JSONArray points = upload(0).getJSONObject("tracking_data").getJSONArray("location_points");
        assertEquals(1, points.length());
        assertEquals(19.45, points.getJSONObject(0).getDouble("lat"), 1e-9);
    }

    @Test
    public void driverStatusIsReceived() {
        start();
        // The status code is arbitrary; the test only checks the logged line.
        bus.post(new DriverStatusEvent(3));
        assertEquals(1, logged("Received Driver Status Event : 3"));
    }

    @Test
    public void modeNinetyNineStopsUpdatesAndTheService() {
        LocationService service = start();
        // Mode 99 must stop the service and its location updates: the later fix is not stored.
        bus.post(new RequestModeEvent(99));
        assertTrue(shadowOf(service).isStoppedBySelf());
        report(19.43, -99.13);
        assertEquals(0, rowCount());
    }

    @Test
    public void modeTwoForcesAnUploadOfTheLastFixWithTrackingData() throws Exception {
        start();
        bus.post(new RequestModeEvent(2));
        // EventBus logs "Could not dispatch event" when a subscriber throws, so a forced upload
        // with no fix yet must not throw.
        assertEquals(0, logged("Could not dispatch event"));
        report(19.43, -99.13);
        // Without a token nothing is sent, even once a fix is stored.
        assertTrue(fleet.taken.isEmpty());
        signIn(TOKEN);
        bus.post(new RequestModeEvent(2));
        awaitAnswers(1);

        JSONObject sent = upload(0);
        assertEquals(19.43, sent.getDouble("latitude"), 1e-9);
        // Unlike the automatic upload without a booking, the forced one carries tracking_data,
        // here with an empty location_points array.
        assertEquals(0, sent.getJSONObject("tracking_data").getJSONArray("location_points").length());
    }

    @Test
    public void uploadsWaitTenSecondsAfterASendAndThirtyForANearbyFix() throws Exception {
        signIn(TOKEN);
        start();
        report(19.43, -99.13);
        awaitAnswers(1);
        // Timeline: the first upload happens at 10 s and pass(5) brings the clock to 15 s. Mode 2
        // is then held because only 5 s passed since the send. At 25 s, the fix 19.43005 is about
        // 5.6 m from the last send, under 20 m, so it is held. At 35 s, 19.44 is about 1.1 km away
        // and 25 s after the send, so it becomes the second upload.
        pass(5);
        bus.post(new RequestModeEvent(2));
        assertEquals(1, logged("time between last update and now"));
        report(19.43005, -99.13);
        assertEquals(1, logged("distance since last update is <20m"));
        report(19.44, -99.13);
        awaitAnswers(2);
        assertEquals(2, fleet.taken.size());
    }

    @Test
    public void nothingIsSentWithoutAToken() {
        start();
        report(19.43, -99.13);
        // Without a token no payload is built or logged, and the fix stays stored.
        assertEquals(0, logged("location update payload"));
        assertEquals(1, rowCount());
    }

    @Test
    public void refusedUploadKeepsTheStoredRows() throws Exception {
        // FleetApi accepts only the token it was built with, so this upload gets a 401.
        signIn("expired-token");
        start();
        report(19.43, -99.13);
        awaitAnswers(1);
        assertEquals(1, logged("sendLocationDataToWebsite - failure"));
        assertTrue(fleet.taken.isEmpty());
        assertEquals(1, rowCount());
    }

    @Test
    public void startCommandRestartsTrackingWhenTheConnectionSilentlyDropped() {
        LocationService service = start();
        // Disconnects through the private field; GoogleApiClient's disconnect calls no callback,
        // so the service is not told.
        ReflectionHelpers.<GoogleApiClient>getField(service, "googleApiClient").disconnect();
        // More than the 10 s update interval passes with the client disconnected before the next
        // start command.
        pass(11);
        // The second start command must set tracking up again so the next fix is stored.
        controller.startCommand(0, 2);
        shadowOf(getMainLooper()).idle();
        report(19.43, -99.13);
        assertEquals(1, rowCount());
    }

    @Test
    public void lostConnectionStopsTheServiceAndTheNextStartTracksAgain() {
        LocationService service = start();
        // Calls the failure callback directly, as Play services does when a connection fails.
        service.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.startCommand(0, 2);
        service.onConnectionSuspended(1);
        controller.startCommand(0, 3);
        // Each of the three start commands, the first, the one after the failure stopped the
        // service and the one after the suspension, must log a fresh start of tracking.
        assertEquals(3, logged("I will start tracking"));
    }

    @Test
    public void destroyLeavesTheBusAndReleasesTheWakeLock() {
        LocationService service = start();
        controller.destroy();
        // Cleared so tearDown does not destroy the service a second time.
        controller = null;
        assertFalse(bus.isRegistered(service));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // After destroy, location updates are no longer delivered to the service, so this fix is
        // not stored.
        report(19.43, -99.13);
        assertEquals(0, rowCount());
    }

    @Test
    public void onlyAcceptedToOnTripPhasesAreActive() {
        assertFalse(BookingPhase.isActive(BookingPhase.NONE));
        assertTrue(BookingPhase.isActive(BookingPhase.ACCEPTED));
        assertTrue(BookingPhase.isActive(BookingPhase.ON_TRIP));
        assertFalse(BookingPhase.isActive(BookingPhase.COMPLETED));
        assertFalse(BookingPhase.isActive(BookingPhase.CANCELLED));
    }
}
