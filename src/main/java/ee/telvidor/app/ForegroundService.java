/*
 * Runs a foreground service whose ride and voice modes are driven by intents. ACTION_SYNC_STATE
 * switches modes through applyModes, ACTION_SET_RIDE_PAUSED pauses collection, and a null intent
 * from a system restart reapplies the modes saved in STATE_PREFS. In ride mode, each GPS fix
 * delivered on the main looper goes through onLocation's filter. Each accepted point is appended
 * to RideStore, added to a capped in-memory buffer that drainRideLocationPoints empties, and
 * queued for batched live posts on a single-thread executor. Mode flags and recording counters are
 * static fields guarded by one LOCK, so the static getters can report them and endRideMode can
 * turn them into a diagnostic for RideDiagnosticsStore. The service stops itself whenever neither
 * mode is active.
 */
package ee.telvidor.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Foreground service for the ride and voice modes. Ride mode records GPS fixes into RideStore and
 * a bounded buffer that the web app drains; voice mode keeps the process alive for voice chat.
 * The plugin reads the state through the static getters. The modes are persisted, so a restart by
 * the system revives them.
 */
public class ForegroundService extends Service {
    private static final String TAG = "ForegroundService";
    /**
     * Extras read: rideActive, voiceActive, allowRideStoreRecovery, localRideTraceId and
     * rideStartTimeMs.
     */
    static final String ACTION_SYNC_STATE = "ee.telvidor.app.action.SYNC_STATE";
    /**
     * Reads the boolean extra "paused".
     */
    static final String ACTION_SET_RIDE_PAUSED = "ee.telvidor.app.action.SET_RIDE_PAUSED";
    /**
     * Clears the live 401 block; flushLive rereads the live settings from LIVE_PREFS on every
     * flush.
     */
    static final String ACTION_SYNC_LIVE_CONTEXT = "ee.telvidor.app.action.SYNC_LIVE_CONTEXT";
    private static final String CHANNEL_ID = "mota_tracking";
    /**
     * startForeground and updateNotification use the same id, so each update replaces the one
     * notification.
     */
    private static final int NOTIFICATION_ID = 4101;
    /**
     * Keys rideActive, voiceActive, paused, localRideTraceId and rideStartTimeMs. persistModes
     * writes them, a null-intent start reads them, and onDestroy clears them.
     */
    private static final String STATE_PREFS = "mota_foreground_state";
    /**
     * persistLiveTrackingContext writes these settings and flushLive reads them.
     */
    private static final String LIVE_PREFS = "mota_live_tracking_context";

    /**
     * GPS updates are requested every 1 s with a minimum distance of 0 m.
     */
    private static final long LOCATION_INTERVAL_MS = 1000L;
    // Fix rules: worse accuracy than this is rejected; a move faster than this from the last
    // accepted point is held until the next fix confirms or rejects it.
    private static final float MAX_ACCURACY_METERS = 50f;
    /**
     * 70 m/s is 252 km/h.
     */
    private static final double MAX_PLAUSIBLE_SPEED_MPS = 70d;
    /**
     * When the buffer is full, the oldest entry is dropped to make room and counted in
     * bridgeBufferDropCount.
     */
    private static final int MAX_BUFFERED_POINTS = 5000;
    /**
     * A live post starts once at least 5 points are waiting.
     */
    private static final int LIVE_BATCH_SIZE = 5;
    /**
     * Past 1000 waiting live points, the oldest is dropped.
     */
    private static final int MAX_LIVE_PENDING = 1000;

    /**
     * Guards every static field below and rideLog. livePending uses its own monitor instead.
     */
    private static final Object LOCK = new Object();

    // Service and mode state, read by the plugin.
    private static boolean serviceRunning;
    private static boolean rideModeActive;
    private static boolean voiceModeActive;
    private static boolean locationSubscriptionActive;
    private static boolean rideCollectionPaused;
    private static long startedAtMs;
    private static long lastStatusChangeAtMs;
    private static boolean revivedFromPersistentState;
    private static long revivedAtMs;
    private static String revivalSource;

    // The current ride's recording counters; reset when a ride starts.
    private static final ArrayDeque<RideLocationPoint> buffer = new ArrayDeque<>();
    /**
     * Insertion order keeps reasons in first-seen order when they are copied into diagnostics and
     * snapshots.
     */
    private static final Map<String, Long> rejectReasonCounts = new LinkedHashMap<>();
    private static final Map<String, Long> holdReasonCounts = new LinkedHashMap<>();
    private static String localRideTraceId = "";
    private static long rideStartedAtMs;
    private static long collectorStartedAtMs;
    private static long collectorResetAtMs;
    private static long rawFixCount;
    private static long acceptedFixCount;
    private static long confirmedFixCount;
    private static long rejectedFixCount;
    private static long heldFixCount;
    private static long acceptedPointCount;
    private static long frontendDrainedPointCount;
    private static long frontendDrainCallCount;
    private static long lastRawFixAtMs;
    private static long lastAcceptedFixAtMs;
    private static long lastAcceptedPointTimestampMs;
    private static long lastRejectedPointTimestampMs;
    private static long lastHeldPointTimestampMs;
    private static long lastBufferEnqueueAtMs;
    private static long lastFrontendDrainAtMs;
    private static long persistedPointCount;
    private static long lastPersistedPointTimestampMs;
    private static long bridgeBufferDropCount;
    private static long lastRawFixTimestampMs;
    private static long maxRawFixGapMs;
    private static long maxAcceptedFixGapMs;
    private static long maxFrontendDrainGapMs;
    private static double nativeDistanceMeters;
    private static String lastRejectReason = "";
    private static String lastHoldReason = "";
    private static String lastAcceptReason = "";
    /**
     * False after the last RideStore start or append threw; a later successful append sets it
     * back.
     */
    private static boolean nativePersistenceAvailable;
    /**
     * The shown code sets it to idle, recovered, new_ride, start_failed, recording, append_failed
     * or stopped.
     */
    private static String persistenceStage = "idle";
    private static boolean nativeExportUsedOnSave;
    /**
     * Filled by noteRideExportValidation and merged into the diagnostic when the ride ends.
     */
    private static JSONObject exportValidation = new JSONObject();
    /**
     * The newest point passed to acceptLocation. New fixes are judged for plausibility from it.
     */
    private static Location lastAcceptedLocation;
    /**
     * A fix whose jump waits for the next fix to confirm it; null when nothing is held.
     */
    private static Location heldLocation;
    /**
     * Static, so it outlives a service instance. It is created on the first onCreate.
     */
    private static TrackingDebugFileLogger rideLog;

    /**
     * One listener instance is kept so removeUpdates can unsubscribe the same object that was
     * registered.
     */
    private final LocationListener locationListener = this::onLocation;
    /**
     * A single thread, so live posts run one at a time in the order they were submitted.
     */
    private final ExecutorService liveExecutor = Executors.newSingleThreadExecutor();
    /**
     * Has its own monitor because postLive, running on the executor thread, puts failed batches
     * back into it.
     */
    private final List<JSONObject> livePending = new ArrayList<>();
    private LocationManager locationManager;
    private RideStore rideStore;
    /**
     * Set after a 401, which stops all live posting until ACTION_SYNC_LIVE_CONTEXT clears it. It
     * is volatile because the executor thread writes it.
     */
    private volatile boolean liveAuthRejected;

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        rideStore = new RideStore(this);
        synchronized (LOCK) {
            if (rideLog == null) rideLog = new TrackingDebugFileLogger(this);
            // A new instance runs no mode until an intent or the persisted state says so.
            serviceRunning = true;
            rideModeActive = false;
            voiceModeActive = false;
            locationSubscriptionActive = false;
            rideCollectionPaused = false;
            // Marks when this instance was created; getStartedAt reports it while the service
            // runs.
            startedAtMs = System.currentTimeMillis();
            lastStatusChangeAtMs = startedAtMs;
            revivedFromPersistentState = false;
            revivedAtMs = 0L;
            revivalSource = null;
        }
        Log.i(TAG, "event=service_create");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        Log.i(TAG, "event=start_command action=" + action + " startId=" + startId);
        // A START_STICKY service restarted by the system receives a null intent, so the modes come
        // from the saved state instead.
        if (intent == null) {
            SharedPreferences state = getSharedPreferences(STATE_PREFS, MODE_PRIVATE);
            boolean ride = state.getBoolean("rideActive", false);
            boolean voice = state.getBoolean("voiceActive", false);
            boolean paused = state.getBoolean("paused", false);
            // With neither mode saved, nothing is applied, and the check below stops the service.
            if (ride || voice) {
                synchronized (LOCK) {
                    revivedFromPersistentState = true;
                    revivedAtMs = System.currentTimeMillis();
                    revivalSource = "system_restart_null_intent";
                }
                // Passes true for recovery, so startRideMode can continue the stored ride when the
                // trace ids fit.
                applyModes(ride, voice, true, state.getString("localRideTraceId", ""), state.getLong("rideStartTimeMs", 0L));
                // Set directly because startRideMode always clears the pause flag, and going
                // through setPaused would queue and persist a second break.
                if (ride && paused) {
                    // The segment break was written when the pause began, before the restart.
                    synchronized (LOCK) {
                        rideCollectionPaused = true;
                    }
                    // applyModes already saved paused=false, so this save restores the true value.
                    persistModes();
                    // Switches the text to the paused variant.
                    updateNotification();
                }
            }
        } else if (ACTION_SYNC_STATE.equals(action)) {
            // Missing extras default to off, so a SYNC_STATE that lacks rideActive ends a running
            // ride.
            applyModes(
                intent.getBooleanExtra("rideActive", false),
                intent.getBooleanExtra("voiceActive", false),
                intent.getBooleanExtra("allowRideStoreRecovery", false),
                intent.getStringExtra("localRideTraceId"),
                intent.getLongExtra("rideStartTimeMs", 0L)
            );
        } else if (ACTION_SET_RIDE_PAUSED.equals(action)) {
            setPaused(intent.getBooleanExtra("paused", false));
        } else if (ACTION_SYNC_LIVE_CONTEXT.equals(action)) {
            // Re-enables live posting after a 401; the liveEnabled extra is only logged.
            liveAuthRejected = false;
            Log.i(TAG, "event=live_context_synced liveEnabled=" + intent.getBooleanExtra("liveEnabled", false));
        }
        // Checked after every action. A SET_RIDE_PAUSED that arrives with no mode running
        // therefore stops the service.
        if (!isTrackingModeActive() && !isVoiceModeActive()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Ends a running ride first, so its diagnostic is saved and its waiting live points are
        // flushed. It does nothing when ride mode is off.
        endRideMode("service_stop");
        synchronized (LOCK) {
            voiceModeActive = false;
            serviceRunning = false;
            lastStatusChangeAtMs = System.currentTimeMillis();
        }
        // Clearing the saved modes means a later start without an intent finds nothing to revive.
        getSharedPreferences(STATE_PREFS, MODE_PRIVATE).edit().clear().apply();
        // Tasks already submitted still run; no new posts are accepted.
        liveExecutor.shutdown();
        Log.i(TAG, "event=service_destroy");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Ride mode starts only when it is off, so a repeated SYNC_STATE with ride on keeps the
     * running ride's counters and trace id.
     */
    private void applyModes(boolean ride, boolean voice, boolean allowRideStoreRecovery, String traceId, long rideStartTimeMs) {
        if (ride && !isTrackingModeActive()) {
            startRideMode(allowRideStoreRecovery, traceId == null ? "" : traceId.trim(), rideStartTimeMs);
        } else if (!ride && isTrackingModeActive()) {
            endRideMode("ride_mode_off");
        }
        synchronized (LOCK) {
            voiceModeActive = voice;
            lastStatusChangeAtMs = System.currentTimeMillis();
        }
        // Saved after every sync, so a restart sees the latest modes.
        persistModes();
        // Promoted to foreground only when a mode is on; otherwise onStartCommand stops the
        // service.
        if (ride || voice) startForeground(NOTIFICATION_ID, buildNotification());
    }

    private void startRideMode(boolean allowRideStoreRecovery, String traceId, long rideStartTimeMs) {
        RideStore.Snapshot snapshot = rideStore.loadSnapshot();
        // Recovery needs three things: the caller allows it, a stored ride is active, and the
        // requested trace id is empty or equal to the stored one. For example, stored "a" with
        // requested "b" starts a new ride instead.
        boolean recover = allowRideStoreRecovery && snapshot.active
            && (traceId.isEmpty() || traceId.equals(snapshot.localRideTraceId));
        String stage = recover ? "recovered" : "new_ride";
        boolean persistence = true;
        try {
            // If the start throws, the loaded snapshot's values are still used below, and
            // persistence is marked unavailable.
            if (!recover) snapshot = rideStore.startNewRide(rideStartTimeMs, traceId);
        } catch (Exception err) {
            Log.w(TAG, "event=ride_store_start_failed", err);
            persistence = false;
            stage = "start_failed";
        }
        synchronized (LOCK) {
            // Counters reset even when recovering; the persisted count, last timestamp and
            // distance come back from the snapshot.
            resetCountersLocked();
            rideModeActive = true;
            rideCollectionPaused = false;
            localRideTraceId = snapshot.localRideTraceId;
            // A snapshot without a start time falls back to now. That value is also the cutoff for
            // before_ride_start rejections.
            rideStartedAtMs = snapshot.rideStartTimeMs > 0L ? snapshot.rideStartTimeMs : System.currentTimeMillis();
            persistedPointCount = snapshot.persistedPointCount;
            lastPersistedPointTimestampMs = snapshot.lastPointTimestampMs;
            nativeDistanceMeters = snapshot.distanceMeters;
            nativePersistenceAvailable = persistence;
            persistenceStage = stage;
            rideLog.startNewRideLog();
        }
        // A recovered ride leaves the byte-count baseline already stored.
        if (!recover) DataUsageTracker.startRide(this);
        logRide("event=ride_start stage=" + stage + " localRideTraceId=" + snapshot.localRideTraceId + " rideStartTimeMs=" + snapshot.rideStartTimeMs);
        // Subscribes only after the counters and start time are set, so no fix is judged against
        // stale state.
        subscribeLocation();
    }

    private void endRideMode(String reason) {
        JSONObject diagnostic;
        synchronized (LOCK) {
            // A second call, such as onDestroy after ride_mode_off, returns here and does nothing.
            if (!rideModeActive) return;
            rideModeActive = false;
            rideCollectionPaused = false;
            heldLocation = null;
            persistenceStage = "stopped";
            // Built under the lock, so all counters in it come from the same moment.
            diagnostic = buildDiagnosticLocked(reason);
        }
        unsubscribeLocation();
        // Sends any waiting live points, even fewer than a batch.
        flushLive();
        new RideDiagnosticsStore(this).addDiagnostic(diagnostic);
        logRide("event=ride_end reason=" + reason + " diagnosticId=" + diagnostic.optString("diagnosticId"));
        synchronized (LOCK) {
            rideLog.stopRideLog();
        }
    }

    private void setPaused(boolean paused) {
        synchronized (LOCK) {
            // Ignored when no ride runs or the ride is already in that state, so a repeated pause
            // adds no second break.
            if (!rideModeActive || rideCollectionPaused == paused) return;
            rideCollectionPaused = paused;
            lastStatusChangeAtMs = System.currentTimeMillis();
            // Any held fix is dropped rather than confirmed across the pause.
            heldLocation = null;
        }
        if (paused) {
            long now = System.currentTimeMillis();
            // Only pausing writes a break, both to the buffer for the web app and to RideStore;
            // resuming writes nothing.
            RideLocationPoint segBreak = new RideLocationPoint();
            segBreak.segBreak = true;
            segBreak.timestampMs = now;
            synchronized (LOCK) {
                enqueueLocked(segBreak);
            }
            // A failure here is only logged; the in-memory break is already queued.
            try {
                rideStore.appendSegmentBreak(now);
            } catch (Exception err) {
                Log.w(TAG, "event=segment_break_persist_failed", err);
            }
        }
        persistModes();
        updateNotification();
        logRide("event=ride_paused paused=" + paused);
    }

    private void subscribeLocation() {
        // Either fine or coarse permission is enough to try, but only the GPS provider is
        // requested.
        boolean granted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean subscribed = false;
        if (granted && locationManager != null) {
            try {
                // Delivered on the main looper, so onLocation runs on the main thread.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_INTERVAL_MS, 0f, locationListener, Looper.getMainLooper());
                subscribed = true;
            } catch (SecurityException | IllegalArgumentException err) {
                Log.w(TAG, "event=location_subscribe_failed error=" + err.getClass().getSimpleName());
            }
        }
        synchronized (LOCK) {
            locationSubscriptionActive = subscribed;
        }
        logRide("event=location_subscribe granted=" + granted + " subscribed=" + subscribed);
    }

    private void unsubscribeLocation() {
        if (locationManager != null) locationManager.removeUpdates(locationListener);
        synchronized (LOCK) {
            locationSubscriptionActive = false;
        }
    }

    /**
     * Each fix is counted raw, then rejected (paused, poor accuracy, before the ride start, out of
     * order), held (an implausible jump from the last accepted point) or accepted. A held fix is
     * confirmed when the next fix is plausible from it, and rejected otherwise.
     */
    private void onLocation(Location location) {
        List<Location> accepted = new ArrayList<>();
        synchronized (LOCK) {
            // Fixes that arrive after ride mode ended are dropped without being counted.
            if (!rideModeActive) return;
            long time = location.getTime();
            rawFixCount++;
            lastRawFixAtMs = System.currentTimeMillis();
            // The gap is measured on fix timestamps, not on arrival time.
            if (lastRawFixTimestampMs > 0L) maxRawFixGapMs = Math.max(maxRawFixGapMs, time - lastRawFixTimestampMs);
            lastRawFixTimestampMs = time;
            // While a fix is held, ordering is checked against the held fix rather than the last
            // accepted point.
            Location reference = heldLocation != null ? heldLocation : lastAcceptedLocation;
            // The first matching check decides. A paused fix with poor accuracy counts only as
            // ride_paused.
            if (rideCollectionPaused) {
                rejectLocked(time, "ride_paused");
            } else if (!location.hasAccuracy() || location.getAccuracy() > MAX_ACCURACY_METERS) {
                rejectLocked(time, "poor_accuracy");
            } else if (time < rideStartedAtMs) {
                rejectLocked(time, "before_ride_start");
            } else if (reference != null && time <= reference.getTime()) {
                rejectLocked(time, "out_of_order");
            } else if (heldLocation != null && isPlausible(heldLocation, location)) {
                confirmedFixCount++;
                accepted.add(heldLocation);
                accepted.add(location);
                heldLocation = null;
                lastAcceptReason = "jump_confirmed";
            } else {
                // The held fix failed to confirm, so it is rejected under its own timestamp, and
                // the new fix is judged from the last accepted point.
                if (heldLocation != null) {
                    rejectLocked(heldLocation.getTime(), "jump_not_confirmed");
                    heldLocation = null;
                }
                // Example: last accepted at t=10 s; a fix 1,000 m away at t=12 s gives 1000/2 =
                // 500 m/s, above 70, so it is held. A next fix 30 m beyond it at t=13 s gives 30/1
                // = 30 m/s, which confirms both.
                if (lastAcceptedLocation != null && !isPlausible(lastAcceptedLocation, location)) {
                    // A held fix is not counted as rejected unless it later fails to confirm.
                    heldLocation = location;
                    heldFixCount++;
                    lastHeldPointTimestampMs = time;
                    lastHoldReason = "implausible_jump";
                    holdReasonCounts.merge(lastHoldReason, 1L, Long::sum);
                } else {
                    accepted.add(location);
                    lastAcceptReason = lastAcceptedLocation == null ? "first_fix" : "plausible";
                }
            }
            // Counted once per fix even when a confirmation accepts two points; acceptedPointCount
            // counts the points.
            if (!accepted.isEmpty()) acceptedFixCount++;
        }
        // RideStore appends run after LOCK is released.
        for (Location point : accepted) acceptLocation(point);
    }

    private static boolean isPlausible(Location from, Location to) {
        // The interval is floored at 1 s, so fixes 200 ms apart and 50 m apart are judged as 50
        // m/s, which is plausible.
        double seconds = Math.max(1d, (to.getTime() - from.getTime()) / 1000d);
        return from.distanceTo(to) / seconds <= MAX_PLAUSIBLE_SPEED_MPS;
    }

    private void acceptLocation(Location location) {
        RideStore.Snapshot snapshot = null;
        try {
            // A failed append still puts the point in the buffer and the live queue; only the
            // persistence fields change.
            snapshot = rideStore.appendAcceptedPoint(location);
        } catch (Exception err) {
            Log.w(TAG, "event=ride_store_append_failed", err);
        }
        RideLocationPoint point = new RideLocationPoint();
        point.lat = location.getLatitude();
        point.lon = location.getLongitude();
        // Missing altitude or speed becomes 0. A missing heading or accuracy stays NaN, which
        // queueLivePoint omits.
        point.ele = location.hasAltitude() ? location.getAltitude() : 0d;
        point.speed = location.hasSpeed() ? location.getSpeed() : 0d;
        point.heading = location.hasBearing() ? location.getBearing() : Double.NaN;
        point.accuracy = location.hasAccuracy() ? location.getAccuracy() : Double.NaN;
        point.timestampMs = location.getTime();
        synchronized (LOCK) {
            if (lastAcceptedLocation != null) {
                maxAcceptedFixGapMs = Math.max(maxAcceptedFixGapMs, point.timestampMs - lastAcceptedLocation.getTime());
            }
            lastAcceptedLocation = location;
            acceptedPointCount++;
            lastAcceptedFixAtMs = System.currentTimeMillis();
            lastAcceptedPointTimestampMs = point.timestampMs;
            // Reflects only the latest append: one success after a failure sets it back to true.
            nativePersistenceAvailable = snapshot != null;
            if (snapshot != null) {
                persistedPointCount = snapshot.persistedPointCount;
                lastPersistedPointTimestampMs = snapshot.lastPointTimestampMs;
                nativeDistanceMeters = snapshot.distanceMeters;
                persistenceStage = "recording";
            } else {
                persistenceStage = "append_failed";
            }
            enqueueLocked(point);
        }
        queueLivePoint(point);
    }

    /**
     * The caller must hold LOCK.
     */
    private static void rejectLocked(long timestampMs, String reason) {
        rejectedFixCount++;
        lastRejectedPointTimestampMs = timestampMs;
        lastRejectReason = reason;
        rejectReasonCounts.merge(reason, 1L, Long::sum);
    }

    private static void enqueueLocked(RideLocationPoint point) {
        // Example: with 5000 entries waiting and no drain, the next point removes the oldest, the
        // size stays 5000, and the drop count rises by one.
        if (buffer.size() >= MAX_BUFFERED_POINTS) {
            buffer.pollFirst();
            bridgeBufferDropCount++;
        }
        buffer.addLast(point);
        lastBufferEnqueueAtMs = System.currentTimeMillis();
    }

    /**
     * The caller must hold LOCK. This leaves the trace id, start time, persisted count and
     * distance alone; startRideMode sets those right after.
     */
    private static void resetCountersLocked() {
        long now = System.currentTimeMillis();
        buffer.clear();
        rejectReasonCounts.clear();
        holdReasonCounts.clear();
        collectorStartedAtMs = now;
        collectorResetAtMs = now;
        rawFixCount = acceptedFixCount = confirmedFixCount = rejectedFixCount = heldFixCount = 0L;
        acceptedPointCount = frontendDrainedPointCount = frontendDrainCallCount = bridgeBufferDropCount = 0L;
        lastRawFixAtMs = lastAcceptedFixAtMs = lastAcceptedPointTimestampMs = lastRejectedPointTimestampMs = 0L;
        lastHeldPointTimestampMs = lastBufferEnqueueAtMs = lastFrontendDrainAtMs = lastRawFixTimestampMs = 0L;
        maxRawFixGapMs = maxAcceptedFixGapMs = maxFrontendDrainGapMs = 0L;
        lastRejectReason = lastHoldReason = lastAcceptReason = "";
        nativeExportUsedOnSave = false;
        // Replaced with a fresh object, so flags from the previous ride do not carry over.
        exportValidation = new JSONObject();
        lastAcceptedLocation = null;
        heldLocation = null;
    }

    /**
     * The caller must hold LOCK. A failing put is logged and the partly filled object is returned,
     * so endRideMode always gets a diagnostic.
     */
    private static JSONObject buildDiagnosticLocked(String endReason) {
        JSONObject diagnostic = new JSONObject();
        try {
            long now = System.currentTimeMillis();
            diagnostic.put("diagnosticId", UUID.randomUUID().toString());
            diagnostic.put("createdAtEpochMs", now);
            diagnostic.put("createdAt", ForegroundPlugin.toIsoStringStatic(now));
            diagnostic.put("expiresAtEpochMs", now + RideDiagnosticsStore.retentionMs());
            diagnostic.put("localRideTraceId", localRideTraceId);
            diagnostic.put("rideStartedAtEpochMs", rideStartedAtMs);
            diagnostic.put("endReason", endReason);
            diagnostic.put("rawFixCount", rawFixCount);
            diagnostic.put("acceptedFixCount", acceptedFixCount);
            diagnostic.put("confirmedFixCount", confirmedFixCount);
            diagnostic.put("rejectedFixCount", rejectedFixCount);
            diagnostic.put("heldFixCount", heldFixCount);
            diagnostic.put("acceptedPointCount", acceptedPointCount);
            diagnostic.put("persistedPointCount", persistedPointCount);
            diagnostic.put("frontendDrainedPointCount", frontendDrainedPointCount);
            diagnostic.put("bridgeBufferDropCount", bridgeBufferDropCount);
            diagnostic.put("maxRawFixGapMs", maxRawFixGapMs);
            diagnostic.put("maxAcceptedFixGapMs", maxAcceptedFixGapMs);
            diagnostic.put("nativeDistanceMeters", nativeDistanceMeters);
            diagnostic.put("rejectReasonCounts", new JSONObject(rejectReasonCounts));
            diagnostic.put("holdReasonCounts", new JSONObject(holdReasonCounts));
            diagnostic.put("nativeExportUsedOnSave", nativeExportUsedOnSave);
            // Validation keys are copied flat onto the top level of the diagnostic.
            JSONArray names = exportValidation.names();
            for (int i = 0; names != null && i < names.length(); i++) {
                diagnostic.put(names.getString(i), exportValidation.get(names.getString(i)));
            }
        } catch (Exception err) {
            Log.w(TAG, "event=diagnostic_build_failed", err);
        }
        return diagnostic;
    }

    /**
     * Holds LOCK, so the five values are saved as one consistent set. apply saves asynchronously.
     */
    private void persistModes() {
        synchronized (LOCK) {
            getSharedPreferences(STATE_PREFS, MODE_PRIVATE).edit()
                .putBoolean("rideActive", rideModeActive)
                .putBoolean("voiceActive", voiceModeActive)
                .putBoolean("paused", rideCollectionPaused)
                .putString("localRideTraceId", localRideTraceId)
                .putLong("rideStartTimeMs", rideStartedAtMs)
                .apply();
        }
    }

    private Notification buildNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only on Android 8 and later. Creating one again with the same id updates
        // the existing channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.notification_channel_tracking_name), NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(getString(R.string.notification_channel_tracking_description));
            manager.createNotificationChannel(channel);
        }
        boolean ride = isTrackingModeActive();
        boolean voice = isVoiceModeActive();
        int text;
        // Both modes give the combined text, ride alone gives the paused or riding text, and voice
        // alone gives the voice text.
        if (ride && voice) {
            text = R.string.notification_text_tracking_background_voice;
        } else if (ride) {
            text = isRideCollectionPaused() ? R.string.notification_text_tracking_background : R.string.notification_text_tracking_ride;
        } else {
            text = R.string.notification_text_voice_background;
        }
        // SINGLE_TOP reuses the activity when it is already on top.
        Intent open = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Recent Android versions require a PendingIntent to state its mutability, so it is
        // created immutable.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.notification_title_mota))
            .setContentText(getString(text))
            .setSmallIcon(ride ? R.drawable.ic_stat_mota_tracking : R.drawable.ic_stat_mota)
            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_tracking_large))
            .setColor(ContextCompat.getColor(this, R.color.mota_dark_bg))
            .setContentIntent(contentIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build();
    }

    private void updateNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Posts nothing once both modes are off.
        if (manager != null && (isTrackingModeActive() || isVoiceModeActive())) manager.notify(NOTIFICATION_ID, buildNotification());
    }

    private void logRide(String line) {
        Log.i(TAG, line);
        synchronized (LOCK) {
            // rideLog is shared static state, so appends go under LOCK.
            rideLog.append(line);
        }
    }

    // Live location sharing: accepted points go out in batches while the persisted context allows.

    private void queueLivePoint(RideLocationPoint point) {
        try {
            JSONObject item = new JSONObject();
            item.put("lat", point.lat);
            item.put("lon", point.lon);
            item.put("ele", point.ele);
            item.put("speed", point.speed);
            // NaN fields are left out, so a point without a bearing has no heading key.
            if (!Double.isNaN(point.heading)) item.put("heading", point.heading);
            if (!Double.isNaN(point.accuracy)) item.put("accuracy", point.accuracy);
            item.put("time", ForegroundPlugin.toIsoStringStatic(point.timestampMs));
            synchronized (livePending) {
                livePending.add(item);
                // When the cap is exceeded, the oldest waiting point is dropped.
                if (livePending.size() > MAX_LIVE_PENDING) livePending.remove(0);
                // Below a full batch this returns without posting.
                if (livePending.size() < LIVE_BATCH_SIZE) return;
            }
            flushLive();
        } catch (Exception err) {
            Log.w(TAG, "event=live_queue_failed", err);
        }
    }

    private void flushLive() {
        SharedPreferences live = getSharedPreferences(LIVE_PREFS, MODE_PRIVATE);
        String apiBaseUrl = live.getString("apiBaseUrl", "").trim();
        String authToken = live.getString("authToken", "").trim();
        // While live sharing is off, a setting is blank, or a 401 was seen, points stay queued up
        // to the cap and go out once posting is allowed again.
        if (!live.getBoolean("liveEnabled", false) || apiBaseUrl.isEmpty() || authToken.isEmpty() || liveAuthRejected) return;
        List<JSONObject> batch;
        synchronized (livePending) {
            if (livePending.isEmpty()) return;
            // Takes everything waiting, which can exceed 5 points, for example after a failed
            // batch was put back.
            batch = new ArrayList<>(livePending);
            livePending.clear();
        }
        JSONObject body = new JSONObject();
        try {
            // A missing id is wrapped as JSONObject.NULL, so the key is sent as JSON null instead
            // of being left out.
            body.put("plannedRideId", JSONObject.wrap(live.getString("plannedRideId", null)));
            body.put("nonPlannedSessionId", JSONObject.wrap(live.getString("nonPlannedSessionId", null)));
            body.put("shareWith", live.getString("shareWith", "all"));
            body.put("points", new JSONArray(batch));
        } catch (Exception err) {
            return;
        }
        // The post runs on the executor thread, off the main thread.
        liveExecutor.execute(() -> postLive(apiBaseUrl, authToken, body, batch));
    }

    private void postLive(String apiBaseUrl, String authToken, JSONObject body, List<JSONObject> batch) {
        int status = DataUsageTracker.postJson(apiBaseUrl, "/api/live-locations", authToken, body);
        Log.i(TAG, "event=live_post status=" + status + " points=" + batch.size());
        // A 401 stops live posting and drops this batch.
        if (status == 401) {
            liveAuthRejected = true;
        } else if (status < 200 || status >= 300) {
            synchronized (livePending) {
                livePending.addAll(0, batch);
            }
        }
    }

    /**
     * Null strings are stored as empty and shareWith defaults to "all". The two ride ids are
     * stored as given, and a null value removes that key, which flushLive then sends as null.
     */
    static void persistLiveTrackingContext(
        Context context,
        String apiBaseUrl,
        String authToken,
        String refreshToken,
        boolean liveEnabled,
        String shareWith,
        String plannedRideId,
        String nonPlannedSessionId,
        long tokenGeneration,
        String tokenFingerprint,
        long tokenExpEpochSeconds,
        String clearReason
    ) {
        // commit writes synchronously, so the values are on disk when this returns, unlike the
        // apply calls elsewhere.
        context.getApplicationContext().getSharedPreferences(LIVE_PREFS, Context.MODE_PRIVATE).edit()
            .putString("apiBaseUrl", apiBaseUrl == null ? "" : apiBaseUrl)
            .putString("authToken", authToken == null ? "" : authToken)
            .putString("refreshToken", refreshToken == null ? "" : refreshToken)
            .putBoolean("liveEnabled", liveEnabled)
            .putString("shareWith", shareWith == null ? "all" : shareWith)
            .putString("plannedRideId", plannedRideId)
            .putString("nonPlannedSessionId", nonPlannedSessionId)
            .putLong("tokenGeneration", tokenGeneration)
            .putString("tokenFingerprint", tokenFingerprint == null ? "" : tokenFingerprint)
            .putLong("tokenExpEpochSeconds", tokenExpEpochSeconds)
            .putString("clearReason", clearReason == null ? "" : clearReason)
            .commit();
    }

    // Read by the plugin.

    static boolean isServiceRunning() {
        // Each getter takes LOCK, so it sees the latest writes made under it.
        synchronized (LOCK) {
            return serviceRunning;
        }
    }

    static boolean isTrackingModeActive() {
        synchronized (LOCK) {
            return rideModeActive;
        }
    }

    static boolean isVoiceModeActive() {
        synchronized (LOCK) {
            return voiceModeActive;
        }
    }

    static boolean isLocationSubscriptionActive() {
        synchronized (LOCK) {
            return locationSubscriptionActive;
        }
    }

    static boolean isRideCollectionPaused() {
        synchronized (LOCK) {
            return rideCollectionPaused;
        }
    }

    /** "ride", "voice", "ride_voice", or null when no mode runs. */
    static String getCurrentMode() {
        synchronized (LOCK) {
            if (rideModeActive && voiceModeActive) return "ride_voice";
            if (rideModeActive) return "ride";
            return voiceModeActive ? "voice" : null;
        }
    }

    static long getStartedAt() {
        synchronized (LOCK) {
            // Returns 0 once the service has been destroyed.
            return serviceRunning ? startedAtMs : 0L;
        }
    }

    static long getLastStatusChangeAt() {
        synchronized (LOCK) {
            return lastStatusChangeAtMs;
        }
    }

    static boolean wasServiceRevivedFromPersistentState() {
        synchronized (LOCK) {
            return revivedFromPersistentState;
        }
    }

    static long getServiceRevivedAt() {
        synchronized (LOCK) {
            return revivedAtMs;
        }
    }

    static String getServiceRevivalSource() {
        synchronized (LOCK) {
            return revivalSource;
        }
    }

    /**
     * The flag goes into this ride's diagnostic and is cleared when the next ride starts.
     */
    static void noteNativeExportUsedOnSave() {
        synchronized (LOCK) {
            nativeExportUsedOnSave = true;
            // rideLog may be null if no service instance has created it yet.
            if (rideLog != null) rideLog.append("event=native_export_used_on_save localRideTraceId=" + localRideTraceId);
        }
    }

    static void noteRideExportValidation(
        boolean staleNativeStoreRejected,
        boolean nativeExportTraceMismatch,
        boolean nativeExportLargeTimestampGap,
        boolean nativeExportPointsBeforeRideStart,
        long maxInternalNativeExportGapMs
    ) {
        synchronized (LOCK) {
            try {
                // Flags only ever turn on; a false argument leaves an earlier true in place.
                if (staleNativeStoreRejected) exportValidation.put("staleNativeStoreRejected", true);
                if (nativeExportTraceMismatch) exportValidation.put("nativeExportTraceMismatch", true);
                if (nativeExportLargeTimestampGap) exportValidation.put("nativeExportLargeTimestampGap", true);
                if (nativeExportPointsBeforeRideStart) exportValidation.put("nativeExportPointsBeforeRideStart", true);
                // Keeps the largest gap reported, with negative values treated as 0. For example,
                // an earlier 4000 followed by 2500 stays 4000.
                exportValidation.put("maxInternalNativeExportGapMs", Math.max(exportValidation.optLong("maxInternalNativeExportGapMs", 0L), Math.max(0L, maxInternalNativeExportGapMs)));
            } catch (Exception err) {
                Log.w(TAG, "event=export_validation_note_failed", err);
            }
            if (rideLog != null) {
                rideLog.append("event=ride_export_validation staleNativeStoreRejected=" + staleNativeStoreRejected
                    + " nativeExportTraceMismatch=" + nativeExportTraceMismatch
                    + " nativeExportLargeTimestampGap=" + nativeExportLargeTimestampGap
                    + " nativeExportPointsBeforeRideStart=" + nativeExportPointsBeforeRideStart
                    + " maxInternalNativeExportGapMs=" + maxInternalNativeExportGapMs);
            }
        }
    }

    /** Takes up to maxPoints from the front of the buffer, in the order they were accepted. */
    static List<RideLocationPoint> drainRideLocationPoints(int maxPoints) {
        synchronized (LOCK) {
            // A maxPoints of 0 or less returns an empty list, but the call still counts as a
            // drain.
            List<RideLocationPoint> out = new ArrayList<>();
            while (out.size() < maxPoints && !buffer.isEmpty()) out.add(buffer.pollFirst());
            long now = System.currentTimeMillis();
            // Tracks the longest wall-clock time between two drain calls.
            if (lastFrontendDrainAtMs > 0L) maxFrontendDrainGapMs = Math.max(maxFrontendDrainGapMs, now - lastFrontendDrainAtMs);
            lastFrontendDrainAtMs = now;
            frontendDrainCallCount++;
            frontendDrainedPointCount += out.size();
            return out;
        }
    }

    static RideRecordingDebugSnapshot getRideRecordingDebugSnapshot() {
        synchronized (LOCK) {
            RideRecordingDebugSnapshot s = new RideRecordingDebugSnapshot();
            s.serviceRunning = serviceRunning;
            s.rideModeActive = rideModeActive;
            s.voiceModeActive = voiceModeActive;
            s.locationSubscriptionActive = locationSubscriptionActive;
            s.rideCollectionPaused = rideCollectionPaused;
            s.serviceRevivedFromPersistentState = revivedFromPersistentState;
            s.serviceRevivedAtMs = revivedAtMs;
            s.serviceRevivalSource = revivalSource;
            s.collectorStartedAtMs = collectorStartedAtMs;
            s.collectorResetAtMs = collectorResetAtMs;
            s.rawFixCount = rawFixCount;
            s.acceptedFixCount = acceptedFixCount;
            s.confirmedFixCount = confirmedFixCount;
            s.rejectedFixCount = rejectedFixCount;
            s.heldFixCount = heldFixCount;
            s.acceptedPointCount = acceptedPointCount;
            s.frontendDrainedPointCount = frontendDrainedPointCount;
            s.frontendDrainCallCount = frontendDrainCallCount;
            // Counts every waiting entry, segment breaks included.
            s.acceptedPointBufferSize = buffer.size();
            s.lastRawFixAtMs = lastRawFixAtMs;
            s.lastAcceptedFixAtMs = lastAcceptedFixAtMs;
            s.lastAcceptedPointTimestampMs = lastAcceptedPointTimestampMs;
            s.lastRejectedPointTimestampMs = lastRejectedPointTimestampMs;
            s.lastHeldPointTimestampMs = lastHeldPointTimestampMs;
            s.lastBufferEnqueueAtMs = lastBufferEnqueueAtMs;
            s.lastFrontendDrainAtMs = lastFrontendDrainAtMs;
            s.persistedPointCount = persistedPointCount;
            s.lastPersistedPointTimestampMs = lastPersistedPointTimestampMs;
            s.bridgeBufferDropCount = bridgeBufferDropCount;
            s.maxRawFixGapMs = maxRawFixGapMs;
            s.maxAcceptedFixGapMs = maxAcceptedFixGapMs;
            s.maxFrontendDrainGapMs = maxFrontendDrainGapMs;
            s.nativeDistanceMeters = nativeDistanceMeters;
            s.lastRejectReason = lastRejectReason;
            s.lastHoldReason = lastHoldReason;
            s.lastAcceptReason = lastAcceptReason;
            // Distance counts as available only with working persistence and at least one point,
            // either from this session or from the store.
            s.nativeDistanceAvailable = nativePersistenceAvailable && acceptedPointCount + persistedPointCount > 0L;
            s.nativePersistenceAvailable = nativePersistenceAvailable;
            s.persistenceStage = persistenceStage;
            // Copies the maps, so the caller's view does not change with later fixes.
            s.rejectReasonCounts = new LinkedHashMap<>(rejectReasonCounts);
            s.holdReasonCounts = new LinkedHashMap<>(holdReasonCounts);
            return s;
        }
    }

    /** A point for the web app; a segment break carries only its time. */
    static final class RideLocationPoint {
        /**
         * When true, only timestampMs is set, and heading and accuracy keep their NaN defaults.
         */
        boolean segBreak;
        double lat;
        double lon;
        double ele;
        double speed;
        double heading = Double.NaN;
        double accuracy = Double.NaN;
        long timestampMs;
    }

    /**
     * Plain copy of the service state, filled under LOCK by getRideRecordingDebugSnapshot.
     */
    static final class RideRecordingDebugSnapshot {
        boolean serviceRunning;
        boolean rideModeActive;
        boolean voiceModeActive;
        boolean locationSubscriptionActive;
        boolean rideCollectionPaused;
        boolean serviceRevivedFromPersistentState;
        long serviceRevivedAtMs;
        String serviceRevivalSource;
        long collectorStartedAtMs;
        long collectorResetAtMs;
        long rawFixCount;
        long acceptedFixCount;
        long confirmedFixCount;
        long rejectedFixCount;
        long heldFixCount;
        long acceptedPointCount;
        long frontendDrainedPointCount;
        long frontendDrainCallCount;
        long acceptedPointBufferSize;
        long lastRawFixAtMs;
        long lastAcceptedFixAtMs;
        long lastAcceptedPointTimestampMs;
        long lastRejectedPointTimestampMs;
        long lastHeldPointTimestampMs;
        long lastBufferEnqueueAtMs;
        long lastFrontendDrainAtMs;
        long persistedPointCount;
        long lastPersistedPointTimestampMs;
        long bridgeBufferDropCount;
        long maxRawFixGapMs;
        long maxAcceptedFixGapMs;
        long maxFrontendDrainGapMs;
        double nativeDistanceMeters;
        String lastRejectReason;
        String lastHoldReason;
        String lastAcceptReason;
        boolean nativeDistanceAvailable;
        boolean nativePersistenceAvailable;
        String persistenceStage;
        Map<String, Long> rejectReasonCounts;
        Map<String, Long> holdReasonCounts;
    }
}
