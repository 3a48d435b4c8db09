/*
 * Keeps the ride in progress on disk as two files under the app's files directory. A properties
 * file holds a Snapshot of the ride's metadata and running totals, and an append-only log holds
 * point ("P") and segment-break ("B") lines. Each non-private method is synchronized and works on
 * an in-memory Snapshot, which loadSnapshot reads lazily from the properties file; the snapshots
 * handed back to callers are copies. Each append writes its log line first, then updates the
 * snapshot, rewrites the properties file and replaces the cache. Appending while no ride is active
 * starts one; finishing or clearing a ride deletes the log but keeps the totals, and
 * exportActiveRide parses the log back into points.
 */
package ee.telvidor.app;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

final class RideStore {
    /**
     * Only these three values survive normalizeRideStatus; any other status read from disk becomes
     * the empty string.
     */
    static final String STATUS_ACTIVE = "active";
    static final String STATUS_SAVED = "saved";
    static final String STATUS_DISCARDED = "discarded";

    private static final String TAG = "RideStore";
    private static final String DIR_NAME = "ride_store";
    private static final String META_NAME = "active_ride.properties";
    private static final String POINTS_NAME = "active_ride_points.log";

    /**
     * All three paths sit under the context's files directory, but the directory itself is only
     * created later, by ensureDir.
     */
    private final File dir;
    private final File metaFile;
    private final File pointsFile;

    /**
     * Null until the first loadSnapshot. After that it is the source of truth, and the properties
     * file is not read again by this instance.
     */
    private Snapshot cachedSnapshot;

    RideStore(Context context) {
        File filesDir = context.getFilesDir();
        dir = new File(filesDir, DIR_NAME);
        metaFile = new File(dir, META_NAME);
        pointsFile = new File(dir, POINTS_NAME);
    }

    /**
     * A missing properties file gives a default snapshot: inactive, empty status, zero counters
     * and NaN heading. That default is cached just like a loaded one. A read failure is logged,
     * and the defaults are then cached the same way.
     */
    synchronized Snapshot loadSnapshot() {
        if (cachedSnapshot != null) {
            return copySnapshot(cachedSnapshot);
        }
        Snapshot snapshot = new Snapshot();
        if (!metaFile.exists()) {
            cachedSnapshot = snapshot;
            return copySnapshot(snapshot);
        }
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(metaFile)) {
            props.load(in);
            snapshot.active = Boolean.parseBoolean(props.getProperty("active", "false"));
            snapshot.rideStatus = normalizeRideStatus(props.getProperty("rideStatus", ""));
            snapshot.localRideTraceId = normalizeLocalRideTraceId(props.getProperty("localRideTraceId", ""));
            // A missing or unparseable number falls back to its default through
            // parseLong/parseDouble, so one bad entry does not fail the whole load.
            snapshot.createdAtMs = parseLong(props.getProperty("createdAtMs"), 0L);
            snapshot.rideStartTimeMs = parseLong(props.getProperty("rideStartTimeMs"), 0L);
            snapshot.firstPointTimestampMs = parseLong(props.getProperty("firstPointTimestampMs"), 0L);
            snapshot.lastPointTimestampMs = parseLong(props.getProperty("lastPointTimestampMs"), 0L);
            snapshot.persistedPointCount = parseLong(props.getProperty("persistedPointCount"), 0L);
            snapshot.persistedSegmentBreakCount = parseLong(props.getProperty("persistedSegmentBreakCount"), 0L);
            snapshot.distanceMeters = parseDouble(props.getProperty("distanceMeters"), 0d);
            snapshot.hasLastPoint = Boolean.parseBoolean(props.getProperty("hasLastPoint", "false"));
            snapshot.segmentBreakPending = Boolean.parseBoolean(props.getProperty("segmentBreakPending", "false"));
            snapshot.lastLat = parseDouble(props.getProperty("lastLat"), 0d);
            snapshot.lastLon = parseDouble(props.getProperty("lastLon"), 0d);
            snapshot.lastEle = parseDouble(props.getProperty("lastEle"), 0d);
            snapshot.lastSpeed = parseDouble(props.getProperty("lastSpeed"), 0d);
            // The heading defaults to NaN rather than 0, so "no bearing" stays distinct from a
            // bearing of zero.
            snapshot.lastHeading = parseDouble(props.getProperty("lastHeading"), Double.NaN);
        } catch (IOException ex) {
            Log.w(TAG, "Failed to load active ride snapshot", ex);
        }
        if (snapshot.rideStatus.isEmpty() && snapshot.active && snapshot.rideStartTimeMs > 0L
                && (snapshot.persistedPointCount > 0L || pointsFile.exists())) {
            // No stored status: treat a started ride with recorded data as active.
            snapshot.rideStatus = STATUS_ACTIVE;
        }
        // A stored status of "active" forces the flag on. The reverse is not applied: a true
        // active flag with a saved or discarded status is left as read.
        if (STATUS_ACTIVE.equals(snapshot.rideStatus)) {
            snapshot.active = true;
        }
        cachedSnapshot = snapshot;
        return copySnapshot(snapshot);
    }

    /**
     * The previous points log is deleted before any metadata is written, so an earlier ride's
     * lines cannot be exported under the new trace id. If that delete fails, the method throws
     * before the metadata changes. All counters and the distance start at zero.
     */
    synchronized Snapshot startNewRide(long rideStartTimeMs, String localRideTraceId) throws IOException {
        ensureDir();
        if (pointsFile.exists() && !pointsFile.delete()) {
            throw new IOException("Could not reset active ride points file");
        }
        Snapshot snapshot = new Snapshot();
        snapshot.active = true;
        snapshot.rideStatus = STATUS_ACTIVE;
        // A non-positive start time such as 0 is replaced by the current clock.
        snapshot.rideStartTimeMs = rideStartTimeMs > 0L ? rideStartTimeMs : System.currentTimeMillis();
        snapshot.createdAtMs = System.currentTimeMillis();
        snapshot.localRideTraceId = normalizeLocalRideTraceId(localRideTraceId);
        if (snapshot.localRideTraceId.isEmpty()) {
            snapshot.localRideTraceId = buildLocalRideTraceId(snapshot.rideStartTimeMs);
        }
        persistSnapshot(snapshot);
        cachedSnapshot = snapshot;
        return copySnapshot(snapshot);
    }

    /**
     * The "B" marker sets segmentBreakPending, so the next accepted point adds no distance across
     * the gap.
     */
    synchronized Snapshot appendSegmentBreak(long timestampMs) throws IOException {
        // If no ride is active, this starts one stamped at the break time, which also wipes the
        // log. The returned copy is then changed here and installed as the new cache.
        Snapshot snapshot = ensureActiveSnapshot(timestampMs);
        appendLine("B," + normalizeTimestamp(timestampMs));
        snapshot.persistedSegmentBreakCount += 1L;
        snapshot.segmentBreakPending = true;
        persistSnapshot(snapshot);
        cachedSnapshot = snapshot;
        return copySnapshot(snapshot);
    }

    /**
     * A location time of zero or less, or a null location, is stamped with the current clock.
     */
    synchronized Snapshot appendAcceptedPoint(Location location) throws IOException {
        long pointTimestampMs = location == null || location.getTime() <= 0L
                ? System.currentTimeMillis()
                : location.getTime();
        Snapshot snapshot = ensureActiveSnapshot(pointTimestampMs);
        // A null location still makes sure a ride is active and rewrites the metadata, but adds no
        // point.
        if (location == null) {
            persistSnapshot(snapshot);
            cachedSnapshot = snapshot;
            return copySnapshot(snapshot);
        }
        // A duplicate returns the unchanged snapshot without writing the log or the metadata.
        if (isDuplicateAcceptedPoint(snapshot, location, pointTimestampMs)) {
            return copySnapshot(snapshot);
        }
        StringBuilder line = new StringBuilder();
        // The line has seven fields, P,time,lat,lon,ele,speed,heading, which matches what
        // readPoints needs to read the coordinates. Missing altitude and speed are written as 0. A
        // missing bearing is written as "NaN", which Double.parseDouble reads back as NaN.
        line.append("P,").append(pointTimestampMs)
                .append(",").append(location.getLatitude())
                .append(",").append(location.getLongitude())
                .append(",").append(location.hasAltitude() ? location.getAltitude() : 0d)
                .append(",").append(location.hasSpeed() ? location.getSpeed() : 0d)
                .append(",").append(location.hasBearing() ? location.getBearing() : Double.NaN);
        // The line is written before the metadata. If persistSnapshot below throws, the log holds
        // one more point than persistedPointCount.
        appendLine(line.toString());

        // Distance grows only between consecutive points with no break between them, so the first
        // point of a ride or after a break adds nothing. distanceTo uses latitude and longitude
        // only. For example, a step from (0, 0) to (0, 0.001) adds about 111 m.
        if (snapshot.hasLastPoint && !snapshot.segmentBreakPending) {
            Location previous = new Location("ride_store");
            previous.setLatitude(snapshot.lastLat);
            previous.setLongitude(snapshot.lastLon);
            snapshot.distanceMeters += previous.distanceTo(location);
        }

        snapshot.active = true;
        snapshot.rideStatus = STATUS_ACTIVE;
        // This is set once per ride, by its first point.
        if (snapshot.firstPointTimestampMs <= 0L) {
            snapshot.firstPointTimestampMs = pointTimestampMs;
        }
        snapshot.persistedPointCount += 1L;
        snapshot.lastPointTimestampMs = pointTimestampMs;
        snapshot.hasLastPoint = true;
        // Clearing the pending break lets the next point add distance again.
        snapshot.segmentBreakPending = false;
        snapshot.lastLat = location.getLatitude();
        snapshot.lastLon = location.getLongitude();
        snapshot.lastEle = location.hasAltitude() ? location.getAltitude() : 0d;
        snapshot.lastSpeed = location.hasSpeed() ? location.getSpeed() : 0f;
        snapshot.lastHeading = location.hasBearing() ? location.getBearing() : Double.NaN;
        persistSnapshot(snapshot);
        cachedSnapshot = snapshot;
        return copySnapshot(snapshot);
    }

    /**
     * Ends the ride with an empty status and a false active flag. The trace id, timestamps, counts
     * and distance are kept. The last-point position, elevation and speed fall back to the new
     * Snapshot's zeros, and the log is deleted. It differs from finishRide only in the empty
     * status and in returning nothing.
     */
    synchronized void clearActiveRide() throws IOException {
        Snapshot existing = loadSnapshot();
        Snapshot cleared = new Snapshot();
        cleared.active = false;
        cleared.rideStatus = "";
        cleared.localRideTraceId = existing.localRideTraceId;
        cleared.createdAtMs = existing.createdAtMs;
        cleared.rideStartTimeMs = existing.rideStartTimeMs;
        cleared.firstPointTimestampMs = existing.firstPointTimestampMs;
        cleared.lastPointTimestampMs = existing.lastPointTimestampMs;
        cleared.persistedPointCount = existing.persistedPointCount;
        cleared.persistedSegmentBreakCount = existing.persistedSegmentBreakCount;
        cleared.distanceMeters = existing.distanceMeters;
        cleared.hasLastPoint = false;
        cleared.segmentBreakPending = false;
        cleared.lastHeading = Double.NaN;
        if (pointsFile.exists() && !pointsFile.delete()) {
            throw new IOException("Could not clear active ride points");
        }
        persistSnapshot(cleared);
        cachedSnapshot = cleared;
    }

    /**
     * Both markRideSaved and markRideDiscarded delegate to finishRide. Their constants already
     * pass normalizeRideStatus unchanged.
     */
    synchronized Snapshot markRideSaved() throws IOException {
        return finishRide(STATUS_SAVED);
    }

    synchronized Snapshot markRideDiscarded() throws IOException {
        return finishRide(STATUS_DISCARDED);
    }

    /**
     * The totals are always copied. available is true only when the log exists, the snapshot is
     * active and at least one line parsed. A read failure is logged and leaves available false and
     * the list empty. After finishRide or clearActiveRide the log is gone, so the export reports
     * unavailable.
     */
    synchronized ActiveRideExport exportActiveRide() {
        Snapshot snapshot = loadSnapshot();
        ActiveRideExport export = new ActiveRideExport();
        export.localRideTraceId = snapshot.localRideTraceId;
        export.createdAtMs = snapshot.createdAtMs;
        export.rideStartTimeMs = snapshot.rideStartTimeMs;
        export.firstPointTimestampMs = snapshot.firstPointTimestampMs;
        export.lastPointTimestampMs = snapshot.lastPointTimestampMs;
        export.persistedPointCount = snapshot.persistedPointCount;
        export.distanceMeters = snapshot.distanceMeters;
        if (!pointsFile.exists()) {
            export.available = false;
            return export;
        }
        try {
            export.points = readPoints();
            // Break markers count as entries, so a log holding only "B" lines still reports
            // available.
            export.available = snapshot.active && !export.points.isEmpty();
        } catch (IOException ex) {
            Log.w(TAG, "Failed to export active ride points", ex);
        }
        return export;
    }

    /**
     * Returns the cached state if a ride is active. Otherwise it starts a new ride stamped with
     * the event time; a non-positive time becomes the current clock.
     */
    private Snapshot ensureActiveSnapshot(long timestampMs) throws IOException {
        Snapshot snapshot = loadSnapshot();
        if (snapshot.active) {
            return snapshot;
        }
        long rideStartTimeMs = normalizeTimestamp(timestampMs);
        return startNewRide(rideStartTimeMs, buildLocalRideTraceId(rideStartTimeMs));
    }

    /**
     * Works like clearActiveRide, but records the given status and returns a copy of the finished
     * snapshot. The log is deleted before the metadata changes, so a failed delete leaves the ride
     * active.
     */
    private Snapshot finishRide(String rideStatus) throws IOException {
        Snapshot existing = loadSnapshot();
        Snapshot finished = new Snapshot();
        finished.active = false;
        finished.rideStatus = normalizeRideStatus(rideStatus);
        finished.localRideTraceId = existing.localRideTraceId;
        finished.createdAtMs = existing.createdAtMs;
        finished.rideStartTimeMs = existing.rideStartTimeMs;
        finished.firstPointTimestampMs = existing.firstPointTimestampMs;
        finished.lastPointTimestampMs = existing.lastPointTimestampMs;
        finished.persistedPointCount = existing.persistedPointCount;
        finished.persistedSegmentBreakCount = existing.persistedSegmentBreakCount;
        finished.distanceMeters = existing.distanceMeters;
        finished.hasLastPoint = false;
        finished.segmentBreakPending = false;
        finished.lastHeading = Double.NaN;
        if (pointsFile.exists() && !pointsFile.delete()) {
            throw new IOException("Could not clear active ride points file");
        }
        persistSnapshot(finished);
        cachedSnapshot = finished;
        return copySnapshot(finished);
    }

    /**
     * Rewrites the whole properties file on every call (append mode off). The status and trace id
     * are normalized again on the way out.
     */
    private void persistSnapshot(Snapshot snapshot) throws IOException {
        ensureDir();
        Properties props = new Properties();
        props.setProperty("active", Boolean.toString(snapshot.active));
        props.setProperty("rideStatus", normalizeRideStatus(snapshot.rideStatus));
        props.setProperty("localRideTraceId", normalizeLocalRideTraceId(snapshot.localRideTraceId));
        props.setProperty("createdAtMs", Long.toString(snapshot.createdAtMs));
        props.setProperty("rideStartTimeMs", Long.toString(snapshot.rideStartTimeMs));
        props.setProperty("firstPointTimestampMs", Long.toString(snapshot.firstPointTimestampMs));
        props.setProperty("lastPointTimestampMs", Long.toString(snapshot.lastPointTimestampMs));
        props.setProperty("persistedPointCount", Long.toString(snapshot.persistedPointCount));
        props.setProperty("persistedSegmentBreakCount", Long.toString(snapshot.persistedSegmentBreakCount));
        props.setProperty("distanceMeters", Double.toString(snapshot.distanceMeters));
        props.setProperty("hasLastPoint", Boolean.toString(snapshot.hasLastPoint));
        props.setProperty("segmentBreakPending", Boolean.toString(snapshot.segmentBreakPending));
        props.setProperty("lastLat", Double.toString(snapshot.lastLat));
        props.setProperty("lastLon", Double.toString(snapshot.lastLon));
        props.setProperty("lastEle", Double.toString(snapshot.lastEle));
        props.setProperty("lastSpeed", Double.toString(snapshot.lastSpeed));
        props.setProperty("lastHeading", Double.toString(snapshot.lastHeading));
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(metaFile, false))) {
            props.store(writer, "Active ride persistence");
        }
    }

    /**
     * Each call opens the log in append mode and closes it, so the line is on disk before the
     * method returns.
     */
    private void appendLine(String line) throws IOException {
        ensureDir();
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(pointsFile, true))) {
            writer.write(line);
            writer.newLine();
        }
    }

    /**
     * Checking exists() again after a failed mkdirs keeps a directory created at the same moment
     * elsewhere from being reported as an error.
     */
    private void ensureDir() throws IOException {
        if (dir.exists()) {
            return;
        }
        if (!dir.mkdirs() && !dir.exists()) {
            throw new IOException("Could not create ride store directory");
        }
    }

    /**
     * Reads the whole log, turning each byte into one char, and splits it on LF or CRLF. Blank
     * lines and lines with fewer than two fields are skipped. A first field of exactly "B" marks a
     * break; any other first field counts as a point. For example, "B,5000" becomes a break with
     * timestampMs 5000. A point line with fewer than seven fields keeps zero coordinates and a NaN
     * heading.
     */
    private List<ExportPoint> readPoints() throws IOException {
        List<ExportPoint> points = new ArrayList<>();
        try (FileInputStream in = new FileInputStream(pointsFile)) {
            StringBuilder raw = new StringBuilder();
            int next;
            while ((next = in.read()) != -1) {
                raw.append((char) next);
            }
            String[] lines = raw.toString().split("\\r?\\n");
            for (String line : lines) {
                String trimmed = line == null ? "" : line.trim();
                if (trimmed.isEmpty()) {
                    continue;
                }
                String[] parts = trimmed.split(",", -1);
                if (parts.length < 2) {
                    continue;
                }
                ExportPoint point = new ExportPoint();
                point.segBreak = "B".equals(parts[0]);
                point.timestampMs = parseLong(parts[1], 0L);
                if (!point.segBreak && parts.length >= 7) {
                    point.lat = parseDouble(parts[2], 0d);
                    point.lon = parseDouble(parts[3], 0d);
                    point.ele = parseDouble(parts[4], 0d);
                    point.speed = parseDouble(parts[5], 0d);
                    point.heading = parseDouble(parts[6], Double.NaN);
                }
                points.add(point);
            }
        }
        return points;
    }

    /**
     * A value of zero or less becomes the current clock.
     */
    private static long normalizeTimestamp(long timestampMs) {
        return timestampMs > 0L ? timestampMs : System.currentTimeMillis();
    }

    private static long parseLong(String raw, long fallback) {
        try {
            return raw == null ? fallback : Long.parseLong(raw);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static double parseDouble(String raw, double fallback) {
        try {
            return raw == null ? fallback : Double.parseDouble(raw);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * The status is trimmed and lower-cased, so " Saved " becomes "saved", while an unknown value
     * becomes "".
     */
    private static String normalizeRideStatus(String raw) {
        if (raw == null) {
            return "";
        }
        String normalized = raw.trim().toLowerCase();
        if (STATUS_ACTIVE.equals(normalized)
                || STATUS_SAVED.equals(normalized)
                || STATUS_DISCARDED.equals(normalized)) {
            return normalized;
        }
        return "";
    }

    private static String normalizeLocalRideTraceId(String raw) {
        return raw == null ? "" : raw.trim();
    }

    /**
     * The id appends the start time in hex, keeping its low 20 bits. For a start of 1048577
     * (0x100001) the result is "ride-trace-1048577-1".
     */
    private static String buildLocalRideTraceId(long rideStartTimeMs) {
        long normalizedStart = normalizeTimestamp(rideStartTimeMs);
        return "ride-trace-" + normalizedStart + "-" + Integer.toHexString((int) (normalizedStart & 0xFFFFF));
    }

    /**
     * Only the timestamp is compared: equal to the last point's time counts as a duplicate,
     * whatever the coordinates. A stored last time of 0 never matches.
     */
    private static boolean isDuplicateAcceptedPoint(Snapshot snapshot, Location location, long pointTimestampMs) {
        if (snapshot == null || location == null || !snapshot.hasLastPoint) {
            return false;
        }
        return snapshot.lastPointTimestampMs > 0L && snapshot.lastPointTimestampMs == pointTimestampMs;
    }

    /**
     * Field-by-field copy, so callers can change what they get without touching the cache. The
     * String fields are immutable and are shared.
     */
    private static Snapshot copySnapshot(Snapshot source) {
        Snapshot copy = new Snapshot();
        copy.active = source.active;
        copy.rideStatus = source.rideStatus;
        copy.localRideTraceId = source.localRideTraceId;
        copy.createdAtMs = source.createdAtMs;
        copy.rideStartTimeMs = source.rideStartTimeMs;
        copy.firstPointTimestampMs = source.firstPointTimestampMs;
        copy.lastPointTimestampMs = source.lastPointTimestampMs;
        copy.persistedPointCount = source.persistedPointCount;
        copy.persistedSegmentBreakCount = source.persistedSegmentBreakCount;
        copy.distanceMeters = source.distanceMeters;
        copy.hasLastPoint = source.hasLastPoint;
        copy.segmentBreakPending = source.segmentBreakPending;
        copy.lastLat = source.lastLat;
        copy.lastLon = source.lastLon;
        copy.lastEle = source.lastEle;
        copy.lastSpeed = source.lastSpeed;
        copy.lastHeading = source.lastHeading;
        return copy;
    }

    /**
     * A mutable record of the ride's state, mirrored one-to-one by the keys in the properties
     * file. Defaults are zero or false, empty strings and a NaN heading.
     */
    static final class Snapshot {
        boolean active;
        String rideStatus = "";
        String localRideTraceId = "";
        long createdAtMs;
        long rideStartTimeMs;
        long firstPointTimestampMs;
        long lastPointTimestampMs;
        long persistedPointCount;
        long persistedSegmentBreakCount;
        double distanceMeters;
        boolean hasLastPoint;
        boolean segmentBreakPending;
        double lastLat;
        double lastLon;
        double lastEle;
        double lastSpeed;
        double lastHeading = Double.NaN;
    }

    /**
     * points keeps the log's order, with break markers in place among the points.
     */
    static final class ActiveRideExport {
        boolean available;
        String localRideTraceId = "";
        long createdAtMs;
        long rideStartTimeMs;
        long firstPointTimestampMs;
        long lastPointTimestampMs;
        long persistedPointCount;
        double distanceMeters;
        List<ExportPoint> points = new ArrayList<>();
    }

    /**
     * A break entry carries only timestampMs; its other fields keep their defaults.
     */
    static final class ExportPoint {
        boolean segBreak;
        long timestampMs;
        double lat;
        double lon;
        double ele;
        double speed;
        double heading = Double.NaN;
    }
}
