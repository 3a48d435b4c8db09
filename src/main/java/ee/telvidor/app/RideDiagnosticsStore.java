/*
 * Keeps ride diagnostics as a JSON array of objects in one file under the app's files directory,
 * and reads and rewrites the whole file on every operation. Each instance method is synchronized
 * on the store, and after its null or empty-input guard it first calls purgeExpired, which drops
 * entries whose expiresAtEpochMs has passed. An entry counts as unsent until markSent stamps a
 * positive sentAtEpochMs. Summary, export and annotation look only at unsent entries. Read or
 * write failures are logged and behave like an empty array or a skipped write.
 */
package ee.telvidor.app;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RideDiagnosticsStore {
    private static final String DIR_NAME = "ride_diagnostics";
    private static final String FILE_NAME = "ride_diagnostics.json";
    private static final String TAG = "RideDiagnosticsStore";
    /**
     * Fourteen days in milliseconds, 1,209,600,000. purgeExpired does not read it; it uses each
     * entry's own expiresAtEpochMs, and this value is only exposed through retentionMs.
     */
    private static final long RETENTION_MS = 1000L * 60L * 60L * 24L * 14L;

    private final File dir;
    private final File file;

    RideDiagnosticsStore(Context context) {
        this.dir = new File(context.getFilesDir(), DIR_NAME);
        this.file = new File(dir, FILE_NAME);
    }

    /**
     * An entry survives if it has no positive expiry or its expiry is at or after now. With now =
     * 1000, expiry 999 is dropped while 1000 and 0 are kept. Non-object elements are discarded,
     * and the file is rewritten even when nothing was removed.
     */
    synchronized void purgeExpired() {
        JSONArray current = readArray();
        JSONArray next = new JSONArray();
        long now = System.currentTimeMillis();
        for (int i = 0; i < current.length(); i++) {
            JSONObject item = current.optJSONObject(i);
            if (item == null) {
                continue;
            }
            long expiresAtEpochMs = item.optLong("expiresAtEpochMs", 0L);
            if (expiresAtEpochMs <= 0L || expiresAtEpochMs >= now) {
                next.put(item);
            }
        }
        writeArray(next);
    }

    /**
     * A null diagnostic returns before the purge and leaves the file untouched. Duplicate
     * diagnosticId values are not checked, so re-adding the same object stores it twice.
     */
    synchronized void addDiagnostic(JSONObject diagnostic) {
        if (diagnostic == null) {
            return;
        }
        purgeExpired();
        JSONArray current = readArray();
        current.put(diagnostic);
        writeArray(current);
    }

    synchronized Summary getUnsentSummary() {
        purgeExpired();
        JSONArray current = readArray();
        int unsentCount = 0;
        long latestUnsentCreatedAtMs = 0L;
        for (int i = 0; i < current.length(); i++) {
            JSONObject item = current.optJSONObject(i);
            if (item == null || item.optLong("sentAtEpochMs", 0L) > 0L) {
                continue;
            }
            unsentCount += 1;
            latestUnsentCreatedAtMs = Math.max(latestUnsentCreatedAtMs, item.optLong("createdAtEpochMs", 0L));
        }
        double latestUnsentAgeHours = -1D;
        if (latestUnsentCreatedAtMs > 0L) {
            // Dividing by 3,600,000 turns milliseconds into hours, so an entry created 7,200,000
            // ms ago gives 2.0. The clamp to 0 covers a createdAtEpochMs ahead of the device
            // clock.
            latestUnsentAgeHours = Math.max(0D, (System.currentTimeMillis() - latestUnsentCreatedAtMs) / 3_600_000D);
        }
        // An age of -1 means that no unsent entry has a positive createdAtEpochMs, which includes
        // the case of zero unsent entries.
        return new Summary(unsentCount, latestUnsentAgeHours);
    }

    synchronized List<JSONObject> exportUnsentDiagnostics() {
        purgeExpired();
        JSONArray current = readArray();
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < current.length(); i++) {
            JSONObject item = current.optJSONObject(i);
            if (item == null || item.optLong("sentAtEpochMs", 0L) > 0L) {
                continue;
            }
            try {
                // Each returned object is a fresh parse of the item's text. An item that fails to
                // reparse is logged and left out of the result.
                out.add(new JSONObject(item.toString()));
            } catch (JSONException err) {
                Log.w(TAG, "Could not clone ride diagnostic item", err);
            }
        }
        return out;
    }

    /**
     * IDs are compared as exact strings, and an entry without diagnosticId compares as the empty
     * string. Listed entries that were already sent get a new timestamp, and the file is rewritten
     * even if nothing matched.
     */
    synchronized void markSent(List<String> diagnosticIds) {
        if (diagnosticIds == null || diagnosticIds.isEmpty()) {
            return;
        }
        purgeExpired();
        JSONArray current = readArray();
        long now = System.currentTimeMillis();
        for (int i = 0; i < current.length(); i++) {
            JSONObject item = current.optJSONObject(i);
            if (item == null) {
                continue;
            }
            String diagnosticId = item.optString("diagnosticId", "");
            if (!diagnosticIds.contains(diagnosticId)) {
                continue;
            }
            try {
                item.put("sentAtEpochMs", now);
                // The readable timestamp comes from ForegroundPlugin.toIsoStringStatic and carries
                // the same instant as sentAtEpochMs.
                item.put("sentAt", ForegroundPlugin.toIsoStringStatic(now));
            } catch (JSONException err) {
                Log.w(TAG, "Could not mark ride diagnostic as sent", err);
            }
        }
        writeArray(current);
    }

    synchronized void annotateLatestUnsentDiagnosticForRide(
        String localRideTraceId,
        long rideStartedAtMs,
        boolean staleNativeStoreRejected,
        boolean nativeExportTraceMismatch,
        boolean nativeExportLargeTimestampGap,
        boolean nativeExportPointsBeforeRideStart,
        long maxInternalNativeExportGapMs
    ) {
        purgeExpired();
        JSONArray current = readArray();
        JSONObject match = null;
        boolean rideMatched = false;
        long bestCreatedAtMs = -1L;
        // A null or blank trace disables trace matching, so only rideStartedAtMs can identify the
        // ride.
        String normalizedTrace = localRideTraceId == null ? "" : localRideTraceId.trim();
        for (int i = 0; i < current.length(); i++) {
            JSONObject item = current.optJSONObject(i);
            if (item == null || item.optLong("sentAtEpochMs", 0L) > 0L) {
                continue;
            }
            boolean traceMatch = !normalizedTrace.isEmpty() && normalizedTrace.equals(item.optString("localRideTraceId", ""));
            boolean startMatch = rideStartedAtMs > 0L && rideStartedAtMs == item.optLong("rideStartedAtEpochMs", 0L);
            long createdAtMs = item.optLong("createdAtEpochMs", 0L);
            if (traceMatch || startMatch) {
                // The first match replaces a fallback pick. Among matches, a later or equal
                // createdAtEpochMs replaces the current pick, so on ties the later array entry wins.
                if (!rideMatched || createdAtMs >= bestCreatedAtMs) {
                    match = item;
                    bestCreatedAtMs = createdAtMs;
                    rideMatched = true;
                }
            } else if (match == null && createdAtMs >= bestCreatedAtMs) {
                // Without a matching ride, fall back to the first unsent diagnostic.
                match = item;
                bestCreatedAtMs = createdAtMs;
            }
        }
        // No unsent entry was found, so no rewrite happens here beyond the purge's.
        if (match == null) {
            return;
        }

        try {
            // Flags are only ever set to true, never cleared, so repeated annotation accumulates
            // them.
            if (staleNativeStoreRejected) {
                match.put("staleNativeStoreRejected", true);
            }
            if (nativeExportTraceMismatch) {
                match.put("nativeExportTraceMismatch", true);
            }
            if (nativeExportLargeTimestampGap) {
                match.put("nativeExportLargeTimestampGap", true);
            }
            if (nativeExportPointsBeforeRideStart) {
                match.put("nativeExportPointsBeforeRideStart", true);
            }
            long existingGapMs = match.optLong("maxInternalNativeExportGapMs", 0L);
            // The stored gap keeps the largest value seen. If 5000 is stored and 3000 arrives,
            // 5000 stays, and a negative input is treated as 0.
            match.put("maxInternalNativeExportGapMs", Math.max(existingGapMs, Math.max(0L, maxInternalNativeExportGapMs)));
        } catch (JSONException err) {
            Log.w(TAG, "Could not annotate latest ride diagnostic", err);
        }
        writeArray(current);
    }

    /**
     * Reads the file in 1 KB chunks and decodes it as UTF-8. A missing, blank or unparseable file
     * yields an empty array, so the next write replaces a corrupt file and its old contents are
     * lost.
     */
    private JSONArray readArray() {
        if (!file.exists()) {
            return new JSONArray();
        }
        try (FileInputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int read;
            while ((read = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
            String raw = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
            if (raw.trim().isEmpty()) {
                return new JSONArray();
            }
            return new JSONArray(raw);
        } catch (Exception err) {
            Log.w(TAG, "Could not read ride diagnostics file", err);
            return new JSONArray();
        }
    }

    /**
     * Replaces the whole file because append is false. Failures, including a directory that cannot
     * be created, are logged and not rethrown, so callers cannot tell whether the write happened.
     */
    private void writeArray(JSONArray array) {
        try {
            ensureDir();
            try (FileWriter writer = new FileWriter(file, false)) {
                writer.write(array == null ? "[]" : array.toString());
            }
        } catch (Exception err) {
            Log.w(TAG, "Could not write ride diagnostics file", err);
        }
    }

    private void ensureDir() {
        if (dir.exists()) {
            return;
        }
        // If mkdirs returns false but the directory now exists, it was created in between, and
        // that is accepted.
        if (!dir.mkdirs() && !dir.exists()) {
            throw new IllegalStateException("Could not create ride diagnostics directory");
        }
    }

    static long retentionMs() {
        return RETENTION_MS;
    }

    /**
     * Holds the values built by getUnsentSummary; latestUnsentAgeHours uses -1 when no age is
     * known.
     */
    static final class Summary {
        final int unsentCount;
        final double latestUnsentAgeHours;

        Summary(int unsentCount, double latestUnsentAgeHours) {
            this.unsentCount = unsentCount;
            this.latestUnsentAgeHours = latestUnsentAgeHours;
        }
    }
}
