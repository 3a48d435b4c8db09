/*
 * Robolectric tests that drive ForegroundPlugin and its ForegroundService through AppHarness
 * calls. They cover starting and stopping the modes, the device readiness report, filtering and
 * draining of location fixes, the debug counters, ride export, the diagnostics lifecycle, recovery
 * after a system restart, live location sharing, voice interruption by phone calls, and the
 * settings screens. Fixes are fed through the shadowed LocationManager at T0 plus an offset, all
 * along one meridian. Only the latitude changes, so distances and jumps can be controlled through
 * a single offset. Each test must call launch before any call, because the plugin and harness are
 * created there.
 */
package ee.telvidor.app;

import static ee.telvidor.app.AppHarness.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ForegroundServiceTest {
    /**
     * Fixed epoch base, so expected timestamps can be written as T0 plus the fix offset.
     */
    private static final long T0 = 1_700_000_000_000L;
    private static final double LAT = 59.43;
    private static final double LON = 24.75;
    /**
     * Most tests grant all of these, and the readiness and missing-permission cases use smaller
     * sets.
     */
    private static final String[] ALL = {
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
    };
    private AppHarness harness;
    private ForegroundPlugin plugin;

    private void launch(String... permissions) {
        harness = new AppHarness(permissions);
        plugin = harness.plugin("ForegroundTracking");
    }

    @After
    public void close() {
        harness.close();
    }

    private AppHarness.Reply call(String method, JSObject data) throws Exception {
        return harness.call(plugin, method, data);
    }

    private void startRide() throws Exception {
        // Starting by state sync sets the trace id "trace-7" and ride start T0, and the export and
        // diagnostics checks later expect both back.
        assertTrue(call("syncForegroundState", json("rideActive", true, "localRideTraceId", "trace-7", "rideStartTimeMs", T0)).data.getBool("started"));
    }

    /**
     * Builds one GPS fix at LAT plus latOffset with the given accuracy and wall time, then
     * delivers it and idles so the service handles it before the test goes on.
     */
    private void fix(long offsetMs, double latOffset, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(LAT + latOffset);
        location.setLongitude(LON);
        location.setAccuracy(accuracy);
        location.setTime(T0 + offsetMs);
        // The subscription asks for a fix a second, so the clock moves on by that much first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Elapsed time is read after the clock advances, so each fix carries a fresh monotonic
        // stamp one second after the previous one.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) harness.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Each call moves the looper clock on by one second, so fixes arrive one second apart on
        // that clock even when their wall times go backwards.
        AppHarness.idle();
    }

    /**
     * Accepted: 1 (first), 2, 6 (after 5's jump is not confirmed), 7 (confirmed by 8), 8.
     * Rejected: 3 (accuracy), 4 (order), 5 (jump not confirmed). Held: 5 and 7.
     */
    private void recordSampleRide() {
        fix(1000, 0, 5f);
        fix(2000, 1e-4, 5f);
        // 80 m accuracy is rejected as poor accuracy.
        fix(2500, 1.5e-4, 80f);
        // Wall time 1500 is before the 2000 already accepted, so this fix is rejected as out of
        // order.
        fix(1500, 0.5e-4, 5f);
        // 0.05 degrees of latitude is roughly 5.5 km in one second, so the fix is held. The next
        // fix lands back near the track, so this one is rejected.
        fix(3000, 0.05, 5f);
        fix(4000, 3e-4, 5f);
        // A 0.02 degree jump is held, and the fix at 0.0201 one second later, about 11 m away,
        // confirms it.
        fix(5000, 0.02, 5f);
        fix(6000, 0.0201, 5f);
    }

    /**
     * Uses the platform's own distance formula along the fixed longitude, so expected distances
     * match what the service computes.
     */
    private static double meters(double latA, double latB) {
        float[] out = new float[1];
        Location.distanceBetween(LAT + latA, LON, LAT + latB, LON, out);
        return out[0];
    }

    /**
     * Reads the body text of the last notification the running service posted in the foreground.
     */
    private String notificationText() {
        Notification notification = shadowOf(harness.service()).getLastForegroundNotification();
        return notification.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void startsStopsAndReportsTheModes() throws Exception {
        launch(ALL);
        AppHarness.Reply started = call("start", json("mode", "ride"));
        assertTrue(started.data.getBool("started"));
        assertEquals(harness.app.getString(R.string.notification_text_tracking_ride), notificationText());
        JSObject status = call("getForegroundServiceStatus", new JSObject()).data;
        assertTrue(status.getBool("serviceRunning"));
        assertTrue(status.getBool("trackingModeActive"));
        assertTrue(status.getBool("locationSubscriptionActive"));
        assertEquals("ride", status.getString("currentMode"));
        assertTrue(status.getLong("startedAt") > 0);

        // Voice on top of a running ride keeps both active: the mode becomes "ride_voice" and the
        // notification switches to its voice text.
        AppHarness.Reply voice = call("start", json("mode", "voice"));
        assertTrue(voice.data.getBool("rideActive") && voice.data.getBool("voiceActive"));
        assertEquals("ride_voice", call("getForegroundServiceStatus", new JSObject()).data.getString("currentMode"));
        assertEquals(harness.app.getString(R.string.notification_text_tracking_background_voice), notificationText());

        // Stop tears the service down, so the harness finds none and the status reports it isn't
        // running.
        assertEquals("stopped", call("stop", new JSObject()).data.getString("reason"));
        assertNull(harness.service());
        assertFalse(call("getForegroundServiceStatus", new JSObject()).data.getBool("serviceRunning"));

        // Voice alone can also be started by state sync, and syncing both flags off stops the
        // service again.
        assertTrue(call("syncForegroundState", json("rideActive", false, "voiceActive", true)).data.getBool("started"));
        assertEquals("voice", call("getForegroundServiceStatus", new JSObject()).data.getString("currentMode"));
        assertEquals(harness.app.getString(R.string.notification_text_voice_background), notificationText());
        call("syncForegroundState", json("rideActive", false, "voiceActive", false));
        assertNull(harness.service());

        // Without microphone permission, voice start is refused with a reason and no service is
        // created.
        shadowOf(harness.app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals("record_audio_permission_missing", call("start", json("mode", "voice")).data.getString("reason"));
        assertNull(harness.service());
    }

    @Test
    public void reportsTrackingReadinessOfTheDevice() throws Exception {
        // Only coarse location is granted: location counts as granted but coarse-only, background
        // access is missing, and battery guidance is asked for.
        launch(Manifest.permission.ACCESS_COARSE_LOCATION);
        JSObject readiness = call("getTrackingReadiness", new JSObject()).data;
        assertTrue(readiness.getBool("locationGranted"));
        assertTrue(readiness.getBool("coarseOnly"));
        assertFalse(readiness.getBool("backgroundLocationGranted"));
        assertTrue(readiness.getBool("needsBatteryGuidance"));

        // Granting fine and background location plus the battery exemption turns on the three
        // "likely" and "ignored" flags.
        shadowOf(harness.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shadowOf((PowerManager) harness.app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(harness.app.getPackageName(), true);
        readiness = call("getTrackingReadiness", new JSObject()).data;
        assertTrue(readiness.getBool("preciseLocationLikely"));
        assertTrue(readiness.getBool("allTimeAllowedLikely"));
        assertTrue(readiness.getBool("batteryOptimizationIgnored"));
    }

    @Test
    public void recordsGoodFixesDrainsThemInOrderAndPauses() throws Exception {
        launch(ALL);
        startRide();
        recordSampleRide();
        // Drain returns the oldest accepted points first, up to maxPoints. Here those are fixes 1,
        // 2 and 6 at offsets 0, 1e-4 and 3e-4, and the third carries time T0+4000.
        JSONArray first = call("drainRideLocationPoints", json("maxPoints", 3)).data.getJSONArray("points");
        assertEquals(3, first.length());
        assertEquals(LAT, first.getJSONObject(0).getDouble("lat"), 1e-9);
        assertEquals(LAT + 1e-4, first.getJSONObject(1).getDouble("lat"), 1e-9);
        assertEquals(LAT + 3e-4, first.getJSONObject(2).getDouble("lat"), 1e-9);
        assertEquals(ForegroundPlugin.toIsoStringStatic(T0 + 4000), first.getJSONObject(2).getString("time"));
        // The two left are the confirmed jump pair at 0.02 and 0.0201, so a larger limit returns
        // only what remains.
        JSONArray rest = call("drainRideLocationPoints", json("maxPoints", 10)).data.getJSONArray("points");
        assertEquals(2, rest.length());
        assertEquals(LAT + 0.02, rest.getJSONObject(0).getDouble("lat"), 1e-9);

        // Pausing adds a point with a segment break, and the fix taken while paused adds none, so
        // this drain returns exactly that one marker.
        assertTrue(call("setRideTrackingPaused", json("paused", true)).data.getBool("paused"));
        assertTrue(ForegroundService.isRideCollectionPaused());
        fix(7000, 0.0202, 5f);
        JSONArray paused = call("drainRideLocationPoints", new JSObject()).data.getJSONArray("points");
        assertEquals(1, paused.length());
        assertTrue(paused.getJSONObject(0).getBoolean("segBreak"));

        call("setRideTrackingPaused", json("paused", false));
        // After resuming, the next fix is accepted as a plain point with no extra break.
        fix(8000, 0.0203, 5f);
        JSONArray resumed = call("drainRideLocationPoints", new JSObject()).data.getJSONArray("points");
        assertEquals(1, resumed.length());
        assertEquals(LAT + 0.0203, resumed.getJSONObject(0).getDouble("lat"), 1e-9);
    }

    @Test
    public void debugSnapshotCountsWhatHappened() throws Exception {
        launch(ALL);
        startRide();
        recordSampleRide();
        call("drainRideLocationPoints", json("maxPoints", 2));
        JSObject snapshot = call("getRideRecordingDebugSnapshot", new JSObject()).data;
        // Eight fixes arrive, and four pass directly (1, 2, 6, 8). One more (7) is accepted by
        // confirmation, giving five accepted points. Fixes 3, 4 and 5 are rejected, and 5 and 7
        // were both held first.
        assertEquals(8, snapshot.getLong("rawFixCount"));
        assertEquals(4, snapshot.getLong("acceptedFixCount"));
        assertEquals(1, snapshot.getLong("confirmedFixCount"));
        assertEquals(3, snapshot.getLong("rejectedFixCount"));
        assertEquals(2, snapshot.getLong("heldFixCount"));
        assertEquals(5, snapshot.getLong("acceptedPointCount"));
        assertEquals(5, snapshot.getLong("persistedPointCount"));
        // Two of the five were drained, which leaves three in the buffer.
        assertEquals(2, snapshot.getLong("frontendDrainedPointCount"));
        assertEquals(3, snapshot.getLong("acceptedPointBufferSize"));
        // By wall time, the largest step between raw fixes is 1500 to 3000. Among accepted fixes
        // it is 2000 to 4000, because 3000 was rejected.
        assertEquals(1500, snapshot.getLong("maxRawFixGapMs"));
        assertEquals(2000, snapshot.getLong("maxAcceptedFixGapMs"));
        assertEquals(T0 + 6000, snapshot.getLong("lastAcceptedPointTimestamp"));
        // The unconfirmed jump at T0+3000 is the last fix rejected, even though it is rejected
        // only once the fix at 4000 arrives.
        assertEquals(T0 + 3000, snapshot.getLong("lastRejectedPointTimestamp"));
        JSONObject rejects = snapshot.getJSONObject("rejectReasonCounts");
        assertEquals(1, rejects.getInt("poor_accuracy"));
        assertEquals(1, rejects.getInt("out_of_order"));
        assertEquals(1, rejects.getInt("jump_not_confirmed"));
        assertEquals(2, snapshot.getJSONObject("holdReasonCounts").getInt("implausible_jump"));
        assertEquals("jump_confirmed", snapshot.getString("lastAcceptReason"));
        // Distance sums the legs between accepted points only: 0 to 1e-4 to 3e-4 to 0.02 to
        // 0.0201. Rejected and pending fixes add nothing.
        double expected = meters(0, 1e-4) + meters(1e-4, 3e-4) + meters(3e-4, 0.02) + meters(0.02, 0.0201);
        assertEquals(expected, snapshot.getDouble("nativeDistanceMeters"), 0.5);
    }

    @Test
    public void exportsTheActiveRideAndNotesItsUseOnSave() throws Exception {
        launch(ALL);
        startRide();
        fix(1000, 0, 5f);
        fix(2000, 1e-4, 5f);
        call("setRideTrackingPaused", json("paused", true));
        // Asking to mark the export as used on save is recorded later in the ride's diagnostic, as
        // checked after stop.
        JSObject export = call("exportActiveRideData", json("markUsedOnSave", true)).data;
        assertTrue(export.getBool("available"));
        assertEquals("trace-7", export.getString("localRideTraceId"));
        assertEquals(meters(0, 1e-4), export.getDouble("nativeDistanceMeters"), 0.1);
        JSONArray points = export.getJSONArray("points");
        // Two fixes plus the break marker added by the pause.
        assertEquals(3, points.length());
        assertEquals(LAT + 1e-4, points.getJSONObject(1).getDouble("lat"), 1e-9);
        assertTrue(points.getJSONObject(2).getBoolean("segBreak"));

        call("stop", new JSObject());
        List<JSONObject> diagnostics = new RideDiagnosticsStore(harness.app).exportUnsentDiagnostics();
        assertTrue(diagnostics.get(0).getBoolean("nativeExportUsedOnSave"));
    }

    @Test
    public void endingARideWritesOneDiagnosticThatIsAnnotatedSentAndPurged() throws Exception {
        launch(ALL);
        startRide();
        fix(1000, 0, 5f);
        // A 90 m fix is rejected, so the diagnostic shows two raw fixes and one poor-accuracy
        // reject.
        fix(2000, 0, 90f);
        // Ending the ride by state sync writes exactly one unsent diagnostic.
        call("syncForegroundState", json("rideActive", false, "voiceActive", false));
        assertEquals(1, call("getRideDiagnosticsSummary", new JSObject()).data.getInt("unsentCount"));

        // Validation results sent by the frontend are stored on the diagnostic with the matching
        // trace id.
        call("reportRideExportValidation", json("localRideTraceId", "trace-7", "nativeExportTraceMismatch", true, "maxInternalNativeExportGapMs", 4000));
        JSONObject diagnostic = call("exportUnsentRideDiagnostics", new JSObject()).data.getJSONArray("diagnostics").getJSONObject(0);
        assertEquals("trace-7", diagnostic.getString("localRideTraceId"));
        assertEquals(T0, diagnostic.getLong("rideStartedAtEpochMs"));
        assertEquals(2, diagnostic.getLong("rawFixCount"));
        assertEquals(1, diagnostic.getJSONObject("rejectReasonCounts").getInt("poor_accuracy"));
        assertEquals(RideDiagnosticsStore.retentionMs(), diagnostic.getLong("expiresAtEpochMs") - diagnostic.getLong("createdAtEpochMs"));
        assertTrue(diagnostic.getBoolean("nativeExportTraceMismatch"));
        assertEquals(4000, diagnostic.getLong("maxInternalNativeExportGapMs"));

        // Marking the diagnostic sent by its id takes it out of the unsent count.
        call("markRideDiagnosticsSent", json("diagnosticIds", new JSONArray().put(diagnostic.getString("diagnosticId"))));
        assertEquals(0, call("getRideDiagnosticsSummary", new JSObject()).data.getInt("unsentCount"));

        RideDiagnosticsStore store = new RideDiagnosticsStore(harness.app);
        // Purge removes only records whose expiry has passed: "old" expired 1 ms ago, while
        // "fresh" has 60 s left.
        store.addDiagnostic(new JSONObject().put("diagnosticId", "old").put("expiresAtEpochMs", System.currentTimeMillis() - 1));
        store.addDiagnostic(new JSONObject().put("diagnosticId", "fresh").put("expiresAtEpochMs", System.currentTimeMillis() + 60_000));
        call("purgeExpiredRideDiagnostics", new JSObject());
        List<JSONObject> left = store.exportUnsentDiagnostics();
        assertEquals(1, left.size());
        assertEquals("fresh", left.get(0).getString("diagnosticId"));
    }

    @Test
    public void aSystemRestartRevivesTheRideFromPersistedState() throws Exception {
        launch(ALL);
        startRide();
        fix(1000, 0, 5f);
        // The system restarts the service with a null intent, so the service must rebuild the ride
        // from what was persisted.
        harness.restartServiceBySystem();
        JSObject status = call("getForegroundServiceStatus", new JSObject()).data;
        assertTrue(status.getBool("serviceRevivedFromPersistentState"));
        assertEquals("system_restart_null_intent", status.getString("serviceRevivalSource"));
        assertTrue(status.getBool("trackingModeActive"));
        JSObject snapshot = call("getRideRecordingDebugSnapshot", new JSObject()).data;
        assertEquals("recovered", snapshot.getString("persistenceStage"));
        // The one point persisted before the restart is recovered, and a fix after it is appended,
        // making two.
        assertEquals(1, snapshot.getLong("persistedPointCount"));
        fix(2000, 1e-4, 5f);
        assertEquals(2, new RideStore(harness.app).loadSnapshot().persistedPointCount);

        // The pause is persisted too, so after another restart the ride is still paused and the
        // next fix is rejected as "ride_paused".
        call("setRideTrackingPaused", json("paused", true));
        harness.restartServiceBySystem();
        assertTrue(call("getForegroundServiceStatus", new JSObject()).data.getBool("rideCollectionPaused"));
        fix(3000, 2e-4, 5f);
        assertTrue(call("getRideRecordingDebugSnapshot", new JSObject()).data.getJSONObject("rejectReasonCounts").has("ride_paused"));
        JSONArray points = call("exportActiveRideData", new JSObject()).data.getJSONArray("points");
        // Two fixes plus the break marker from the pause.
        assertEquals(3, points.length());
        assertTrue(points.getJSONObject(2).getBoolean("segBreak"));
    }

    @Test
    public void sharesAcceptedPointsLiveUntilTheTokensAreCleared() throws Exception {
        launch(ALL);
        int before = AppHarness.BACKEND.received("live-locations").size();
        // The numeric plannedRideId 42 comes back as the string "42" in the posted body.
        call("syncLiveTrackingContext", json("apiBaseUrl", AppHarness.apiBaseUrl(), "authToken", AppHarness.TOKEN, "liveEnabled", true, "plannedRideId", 42, "shareWith", "friends"));
        startRide();
        for (int i = 1; i <= 5; i++) fix(i * 1000L, i * 1e-4, 5f);
        // Uploads happen off the test thread, so the test waits in real time, up to 10 s, for the
        // first post.
        long deadline = System.currentTimeMillis() + 10_000;
        while (AppHarness.BACKEND.received("live-locations").size() == before && System.currentTimeMillis() < deadline) Thread.sleep(20);
        List<String> posted = AppHarness.BACKEND.received("live-locations");
        assertEquals(before + 1, posted.size());
        JSONObject body = new JSONObject(posted.get(posted.size() - 1));
        assertEquals("42", body.getString("plannedRideId"));
        assertEquals("friends", body.getString("shareWith"));
        // All five accepted fixes go out in a single post.
        assertEquals(5, body.getJSONArray("points").length());

        // Sending the context again without a token and with a clear reason stops sharing. Five
        // more fixes then cause no post within 300 ms.
        call("syncLiveTrackingContext", json("apiBaseUrl", AppHarness.apiBaseUrl(), "liveEnabled", true, "clearReason", "sign_out"));
        for (int i = 6; i <= 10; i++) fix(i * 1000L, i * 1e-4, 5f);
        Thread.sleep(300);
        assertEquals(before + 1, AppHarness.BACKEND.received("live-locations").size());
    }

    @Test
    public void reportsACallDuringVoiceAsAnInterruptionAndItsEnd() throws Exception {
        launch(ALL);
        // Collects the voice audio events the plugin sends, so their order can be checked at the
        // end.
        MessageHandler listener = harness.listen(plugin, "voiceAudioStateChanged");
        call("start", json("mode", "voice"));
        assertEquals("active", call("getVoiceAudioState", new JSObject()).data.getString("phase"));

        TelephonyManager telephony = (TelephonyManager) harness.app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        // The clock moves on 1.1 s before the state is read, so the ringing call has been noticed
        // by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        JSObject ringing = call("getVoiceAudioState", new JSObject()).data;
        assertTrue(ringing.getBool("interrupted"));
        assertEquals("phone_ringing", ringing.getString("reason"));

        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // One second after the call ends, the session still counts as interrupted. Two more
        // seconds on, it has returned to active with reason "idle".
        assertTrue(call("getVoiceAudioState", new JSObject()).data.getBool("interrupted"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        JSObject ended = call("getVoiceAudioState", new JSObject()).data;
        assertFalse(ended.getBool("interrupted"));
        assertEquals("idle", ended.getString("reason"));
        assertEquals("active", ended.getString("phase"));

        List<JSObject> events = AppHarness.events(listener);
        // The last two events are the ringing interruption followed by its end.
        assertEquals("phone_ringing", events.get(events.size() - 2).getString("reason"));
        assertEquals("idle", events.get(events.size() - 1).getString("reason"));
    }

    @Test
    public void opensTheBatteryAndAppSettings() throws Exception {
        launch(ALL);
        assertEquals("battery", call("openSettings", json("target", "battery")).data.getString("target"));
        // The "battery" target opens the battery optimization list, and "app" opens this package's
        // details page.
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(harness.activity).getNextStartedActivity().getAction());
        assertEquals("app", call("openSettings", json("target", "app")).data.getString("target"));
        Intent app = shadowOf(harness.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, app.getAction());
        assertEquals("package:ee.telvidor.app", app.getDataString());
    }
}
