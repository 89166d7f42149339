/*
 * Plays the app's host on a scenario file, kept out of the normal test run: Robolectric boots the
 * app from its manifest, and this runner acts as the Android system and the rest of the driver app,
 * one action a line, saying after each what the app did. The app's log goes to standard output.
 * Run: mvn -q test -Dtest=ScenarioRunner -Dscenario=FILE
 */
package host;

import static android.os.Looper.getMainLooper;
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
import com.dorsavia.android.driver.db.LocationsContentProvider;
import com.dorsavia.android.driver.event.BookingStatusEvent;
import com.dorsavia.android.driver.event.DriverStatusEvent;
import com.dorsavia.android.driver.event.RequestModeEvent;
import com.dorsavia.android.driver.service.LocationService;

import de.greenrobot.event.EventBus;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays a scenario file named by the system property "scenario", one action a line, and after each
 * action settles the main looper and prints how many location rows the content provider holds and
 * whether the service is live.
 */
@RunWith(RobolectricTestRunner.class)
public class ScenarioRunner {

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
    private final EventBus bus = EventBus.getDefault();
    /**
     * Null when the service was never created or has been destroyed; "start", "stop" and settle
     * keep it in step with the service's life.
     */
    private ServiceController<LocationService> service;
    /**
     * Grows by one on each "start", so every startCommand gets a new id, as repeated starts from
     * the system would.
     */
    private int startId;

    @Test
    public void run() throws Exception {
        // Besides showing the app's log, every log entry stays readable through ShadowLog.getLogs,
        // which settle counts.
        ShadowLog.stream = System.out;
        // The service reads the wall clock, which Robolectric starts near zero.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        for (String line : Files.readAllLines(Paths.get(System.getProperty("scenario")))) {
            // A blank line splits to a single empty word, which the next check skips along with
            // "#" comment lines.
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            act(words);
            settle();
            System.out.println("< rows stored: " + rows() + "; service: "
                    + (service == null ? "not running" : "running"));
        }
    }

    private void act(String[] words) {
        switch (words[0]) {
            case "token":
                // commit writes synchronously, so the token is in place before the next action
                // runs.
                preferences.edit().putString(AuthManager.TOKEN_KEY, words[1]).commit();
                break;
            case "url":
                preferences.edit().putString("defaultUploadWebsite", words[1]).commit();
                break;
            case "start":
                // The service is created once; a later "start" sends another start command to the
                // same instance.
                if (service == null) {
                    service = Robolectric.buildService(LocationService.class, new Intent(app, LocationService.class)).create();
                }
                service.startCommand(0, ++startId);
                break;
            case "booking":
                // Sticky posts stay on the bus, so a subscriber that registers sticky later still
                // gets the latest status; the mode event below reaches only current subscribers.
                bus.postSticky(new BookingStatusEvent(words[1], Integer.parseInt(words[2])));
                break;
            case "driver":
                bus.postSticky(new DriverStatusEvent(Integer.parseInt(words[1])));
                break;
            case "mode":
                bus.post(new RequestModeEvent(Integer.parseInt(words[1])));
                break;
            case "fix":
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(Double.parseDouble(words[1]));
                fix.setLongitude(Double.parseDouble(words[2]));
                // Optional fields are positional: "fix 52.1 4.3 5 90 12" sets accuracy 5, bearing
                // 90 and speed 12, so giving a speed needs accuracy and bearing too.
                if (words.length > 3) {
                    fix.setAccuracy(Float.parseFloat(words[3]));
                }
                if (words.length > 4) {
                    fix.setBearing(Float.parseFloat(words[4]));
                }
                if (words.length > 5) {
                    fix.setSpeed(Float.parseFloat(words[5]));
                }
                // Wall time comes from the clock set in run; elapsed time comes from Robolectric's
                // clock, which "wait" moves.
                fix.setTime(System.currentTimeMillis());
                fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
                break;
            case "wait":
                // Moves Robolectric's clock forward by the given seconds and runs every delayed
                // task that falls due.
                shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(words[1])));
                break;
            case "stop":
                // Stopping a service that is not running does nothing.
                if (service != null) {
                    service.destroy();
                    service = null;
                }
                break;
            default:
                System.out.println("< unknown action, skipped: " + words[0]);
        }
    }

    /** Runs the main looper until every upload sent has its answer; a service that stopped itself is destroyed. */
    private void settle() throws InterruptedException {
        // At most 500 rounds with 20 ms sleeps, about ten seconds, after which it goes on even if
        // answers are still missing.
        for (int i = 0; i < 500; i++) {
            shadowOf(getMainLooper()).idle();
            // Both counts cover the whole log so far, so they match once each payload the app
            // logged has a matching send line.
            if (logged("location update payload") == logged("sendLocationDataToWebsite - ")) {
                break;
            }
            Thread.sleep(20);
        }
        // A service that called stopSelf is destroyed here, as the system would, so the next
        // "start" creates a fresh one.
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
    }

    private static long logged(String text) {
        return ShadowLog.getLogs().stream().filter(item -> item.msg.contains(text)).count();
    }

    private int rows() {
        // Queries every row; try-with-resources closes the cursor after counting.
        try (Cursor rows = app.getContentResolver().query(LocationsContentProvider.CONTENT_URI, null, null, null, null)) {
            return rows.getCount();
        }
    }
}
