/*
 * Measures the app's own network traffic for one ride. startRide records the uid's receive and
 * transmit byte counters as a baseline in private SharedPreferences. finalizeRideSummary subtracts
 * that baseline and appends a JSON summary to a pending queue, which is stored as a JSON array
 * string. flushPendingSummaries posts each queued summary through postJson and keeps only those
 * that were not answered with 2xx. The baseline keys exist only between startRide and a finalize
 * or discard, and their presence is what marks a ride as being counted. The state-changing methods
 * are static synchronized on the class, so they never interleave. postJson is not synchronized,
 * and ForegroundService also uses it for live location posts.
 */
package ee.telvidor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.os.Process;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Counts the app's network bytes (TrafficStats by uid) from the start of a ride, queues one
 * summary per finished ride and sends the queue to the backend.
 */
final class DataUsageTracker {
    private static final String TAG = "MOTA_DATA_USAGE";
    private static final String PREFS_NAME = "mota_data_usage";
    private static final String KEY_RIDE_STARTED_AT = "rideStartedAtEpochMs";
    private static final String KEY_START_RX = "rideStartRxBytes";
    private static final String KEY_START_TX = "rideStartTxBytes";
    /**
     * Holds a JSON array string of summaries awaiting upload. It is absent until the first summary
     * is queued.
     */
    private static final String KEY_PENDING = "pendingSummaries";
    /**
     * Applies to both connect and read, so a single post can block for roughly 30 s. A flush holds
     * the class lock for all of its posts.
     */
    private static final int TIMEOUT_MS = 15_000;

    private DataUsageTracker() {
    }

    /** Takes the uid's byte counters now as the ride's starting point. */
    static synchronized void startRide(Context context) {
        // The helpers below clamp an unsupported counter to 0.
        long rxBytes = uidRxBytes();
        long txBytes = uidTxBytes();
        // Calling startRide again overwrites the baseline and restarts the count. apply saves
        // asynchronously.
        prefs(context).edit()
            .putLong(KEY_RIDE_STARTED_AT, System.currentTimeMillis())
            .putLong(KEY_START_RX, rxBytes)
            .putLong(KEY_START_TX, txBytes)
            .apply();
        Log.i(TAG, "event=ride_count_start rxBytes=" + rxBytes + " txBytes=" + txBytes);
    }

    /** Queues the counted ride as a pending summary; null when no ride was being counted. */
    static synchronized JSONObject finalizeRideSummary(Context context, double distanceMeters) {
        SharedPreferences prefs = prefs(context);
        long startedAt = prefs.getLong(KEY_RIDE_STARTED_AT, 0L);
        // A zero default means no baseline is stored. A finalize without startRide, or a second
        // finalize, therefore returns null and queues nothing.
        if (startedAt <= 0L) return null;
        try {
            // The counters run since device boot, so after a reboot mid-ride the current value can
            // be below the baseline. For example, a baseline of 5,000,000 and a current value of
            // 1,200 give max(0, -4,998,800) = 0.
            long rxBytes = Math.max(0L, uidRxBytes() - prefs.getLong(KEY_START_RX, 0L));
            long txBytes = Math.max(0L, uidTxBytes() - prefs.getLong(KEY_START_TX, 0L));
            JSONObject summary = new JSONObject();
            summary.put("summaryId", UUID.randomUUID().toString());
            summary.put("rideStartedAt", ForegroundPlugin.toIsoStringStatic(startedAt));
            summary.put("rideEndedAt", ForegroundPlugin.toIsoStringStatic(System.currentTimeMillis()));
            summary.put("rxBytes", rxBytes);
            summary.put("txBytes", txBytes);
            summary.put("totalBytes", rxBytes + txBytes);
            // A negative distance is stored as 0.
            summary.put("distanceMeters", Math.max(0d, distanceMeters));
            JSONArray pending = readPending(prefs);
            pending.put(summary);
            // One editor both removes the baseline and writes the longer queue, so the ride stops
            // being counted in the same commit that queues it.
            clearRide(prefs.edit()).putString(KEY_PENDING, pending.toString()).apply();
            Log.i(TAG, "event=ride_summary_queued totalBytes=" + (rxBytes + txBytes) + " distanceMeters=" + distanceMeters + " pendingCount=" + pending.length());
            return summary;
        } catch (Exception err) {
            Log.w(TAG, "event=ride_summary_failed", err);
            return null;
        }
    }

    /**
     * Drops the baseline without queuing anything; summaries already pending stay.
     */
    static synchronized void discardCurrentRide(Context context) {
        clearRide(prefs(context).edit()).apply();
        Log.i(TAG, "event=ride_count_discarded");
    }

    /**
     * POSTs each pending summary; those answered 2xx leave the queue. Returns how many remain. A
     * blank URL or token sends nothing.
     */
    static synchronized int flushPendingSummaries(Context context, String apiBaseUrl, String authToken) {
        SharedPreferences prefs = prefs(context);
        JSONArray pending = readPending(prefs);
        String baseUrl = apiBaseUrl == null ? "" : apiBaseUrl.trim();
        String token = authToken == null ? "" : authToken.trim();
        // With nothing to send or no credentials, the queue is left as it is and its length is
        // returned.
        if (pending.length() == 0 || baseUrl.isEmpty() || token.isEmpty()) return pending.length();
        JSONArray remaining = new JSONArray();
        for (int i = 0; i < pending.length(); i++) {
            JSONObject summary = pending.optJSONObject(i);
            // Entries that are not objects are skipped. Because they are not added to remaining,
            // they vanish from the stored queue.
            if (summary == null) continue;
            int status = postJson(baseUrl, "/api/ride-data-usage", token, summary);
            // A -1 from postJson counts as a failure. Example: three pending summaries, where the
            // second gets 500, leave one summary in remaining, and the method returns 1.
            if (status < 200 || status >= 300) remaining.put(summary);
        }
        // Replaces the whole queue. finalizeRideSummary cannot add a summary during the flush,
        // because both methods lock the class.
        prefs.edit().putString(KEY_PENDING, remaining.toString()).apply();
        Log.i(TAG, "event=flush sent=" + (pending.length() - remaining.length()) + " pendingCount=" + remaining.length());
        return remaining.length();
    }

    /** POSTs a JSON body with a Bearer token: the HTTP status, or -1 when no answer came. */
    static int postJson(String apiBaseUrl, String path, String token, JSONObject body) {
        // Trailing slashes are removed, so a base ending in "/" joins the path without a doubled
        // slash. The base must be non-null.
        String baseUrl = apiBaseUrl.trim();
        while (baseUrl.endsWith("/")) baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(baseUrl + path).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Authorization", "Bearer " + token);
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Any HTTP code, including 4xx and 5xx, is returned as it is. Only an exception gives
            // -1.
            return conn.getResponseCode();
        } catch (Exception err) {
            // Logs only the exception class, not its message.
            Log.w(TAG, "event=post_failed error=" + err.getClass().getSimpleName());
            return -1;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static JSONArray readPending(SharedPreferences prefs) {
        try {
            // A corrupt stored value reads as an empty queue instead of throwing, and the next
            // save overwrites it.
            return new JSONArray(prefs.getString(KEY_PENDING, "[]"));
        } catch (Exception err) {
            return new JSONArray();
        }
    }

    private static SharedPreferences.Editor clearRide(SharedPreferences.Editor editor) {
        // Removes only the baseline keys; the pending queue is untouched.
        return editor.remove(KEY_RIDE_STARTED_AT).remove(KEY_START_RX).remove(KEY_START_TX);
    }

    // TrafficStats answers UNSUPPORTED (-1) where the device has no per-uid counters.
    private static long uidRxBytes() {
        // Clamped to 0, so a device without per-uid counters contributes zero bytes instead of a
        // negative number.
        return Math.max(0L, TrafficStats.getUidRxBytes(Process.myUid()));
    }

    private static long uidTxBytes() {
        return Math.max(0L, TrafficStats.getUidTxBytes(Process.myUid()));
    }

    private static SharedPreferences prefs(Context context) {
        // Going through the application context means any Context passed in reaches the same
        // preferences file.
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
