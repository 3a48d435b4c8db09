/*
 * Keeps each completed ride as two JSON files in one directory, both named by a generated id: the
 * caller's payload, and metadata that tracks the upload status. saveCompletedRide writes both
 * files and returns the metadata. listCompletedRides reads every metadata file and sorts the rides
 * by creation time. markStatus rewrites only the metadata file. Every public method holds the
 * static LOCK, so a read-modify-write of a metadata file by one instance cannot interleave with
 * another instance in the same process. Every id passes through file(), and each write goes to a
 * temp file that is then renamed.
 */
package ee.telvidor.app;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Completed rides waiting for, or done with, their upload. Each ride keeps its payload and its
 * metadata as two JSON files under the app's files dir. One lock serves every instance, because
 * the plugin and the upload worker each make their own.
 */
final class CompletedRideStore {
    private static final String DIR_NAME = "completed_rides";
    private static final String PAYLOAD_SUFFIX = ".payload.json";
    private static final String META_SUFFIX = ".meta.json";
    /**
     * Ids must match this before any file is built, so slashes and dots can never appear and an id
     * can only name a file directly inside the directory.
     */
    private static final Pattern ID_PATTERN = Pattern.compile("^[A-Za-z0-9_-]+$");
    /**
     * markStatus accepts only these values; saveCompletedRide always starts a ride at "pending".
     */
    private static final List<String> STATUSES = Arrays.asList("pending", "uploading", "uploaded", "failed");
    /**
     * Static, so separate instances share one monitor.
     */
    private static final Object LOCK = new Object();

    private final File dir;

    /**
     * Only builds the path; write creates the directory when it is first needed.
     */
    CompletedRideStore(Context context) {
        dir = new File(context.getFilesDir(), DIR_NAME);
    }

    JSONObject saveCompletedRide(JSONObject payload) throws IOException, JSONException {
        if (payload == null) throw new IllegalArgumentException("payload is required");
        synchronized (LOCK) {
            long now = System.currentTimeMillis();
            JSONObject metadata = new JSONObject();
            // The id has the form "ride-" plus the current millis, a dash, and the first 8
            // characters of a random UUID. Those characters are hex digits, so every generated id
            // matches ID_PATTERN.
            metadata.put("localCompletedRideId", "ride-" + now + "-" + UUID.randomUUID().toString().substring(0, 8));
            metadata.put("status", "pending");
            // A missing field becomes an empty string rather than an absent key.
            metadata.put("clientSaveId", payload.optString("clientSaveId", ""));
            metadata.put("localRideTraceId", payload.optString("localRideTraceId", ""));
            metadata.put("name", payload.optString("name", ""));
            metadata.put("createdAt", now);
            metadata.put("updatedAt", now);
            JSONArray points = CompletedRideUploadWorker.findPoints(payload);
            // A payload with no points array records 0.
            metadata.put("pointCount", points == null ? 0 : points.length());
            String id = metadata.getString("localCompletedRideId");
            // The payload is written before the metadata. Listing sees only metadata files, so a
            // listed ride always had its payload written first.
            write(file(id, PAYLOAD_SUFFIX), payload);
            write(file(id, META_SUFFIX), metadata);
            return metadata;
        }
    }

    JSONArray listCompletedRides() throws IOException, JSONException {
        synchronized (LOCK) {
            List<JSONObject> rides = new ArrayList<>();
            // Also returns null when nothing was ever saved and the directory does not exist,
            // which gives an empty array. Leftover ".meta.json.tmp" files do not match the filter.
            File[] files = dir.listFiles((d, name) -> name.endsWith(META_SUFFIX));
            if (files != null) {
                // A single unreadable or malformed metadata file makes the whole listing throw.
                for (File meta : files) rides.add(read(meta));
            }
            // Oldest first. A missing createdAt reads as 0 and sorts to the front.
            rides.sort((a, b) -> Long.compare(a.optLong("createdAt"), b.optLong("createdAt")));
            return new JSONArray(rides);
        }
    }

    JSONObject readCompletedRide(String localCompletedRideId) throws IOException, JSONException {
        synchronized (LOCK) {
            // An invalid or unknown id fails with IllegalArgumentException, not IOException.
            return read(existing(localCompletedRideId, PAYLOAD_SUFFIX));
        }
    }

    JSONObject getCompletedRideMetadata(String localCompletedRideId) throws IOException, JSONException {
        synchronized (LOCK) {
            return read(existing(localCompletedRideId, META_SUFFIX));
        }
    }

    /** A null backendRideId keeps the stored one; a null or blank lastErrorCode clears it. */
    JSONObject markStatus(String localCompletedRideId, String status, Long backendRideId, String lastErrorCode) throws IOException, JSONException {
        // Checked before the lock is taken. A null status also fails here, because the list does
        // not contain null.
        if (!STATUSES.contains(status)) throw new IllegalArgumentException("Unknown status: " + status);
        synchronized (LOCK) {
            File metaFile = existing(localCompletedRideId, META_SUFFIX);
            JSONObject metadata = read(metaFile);
            metadata.put("status", status);
            if (backendRideId != null) metadata.put("backendRideId", backendRideId.longValue());
            // A whitespace-only code counts as blank. A kept code is stored trimmed.
            if (lastErrorCode == null || lastErrorCode.trim().isEmpty()) {
                metadata.remove("lastErrorCode");
            } else {
                metadata.put("lastErrorCode", lastErrorCode.trim());
            }
            // Refreshed on every call, even when the status does not change.
            metadata.put("updatedAt", System.currentTimeMillis());
            write(metaFile, metadata);
            return metadata;
        }
    }

    /**
     * The result is only the metadata file's delete result, so it is false when no metadata file
     * existed. An invalid id throws.
     */
    boolean deleteCompletedRide(String localCompletedRideId) {
        synchronized (LOCK) {
            file(localCompletedRideId, PAYLOAD_SUFFIX).delete();
            return file(localCompletedRideId, META_SUFFIX).delete();
        }
    }

    private File existing(String localCompletedRideId, String suffix) {
        File file = file(localCompletedRideId, suffix);
        if (!file.isFile()) throw new IllegalArgumentException("Unknown completed ride: " + localCompletedRideId);
        return file;
    }

    private File file(String localCompletedRideId, String suffix) {
        // Null becomes empty, which the pattern rejects because it needs at least one character.
        // The id is trimmed, so " ride-1 " and "ride-1" name the same file.
        String id = localCompletedRideId == null ? "" : localCompletedRideId.trim();
        if (!ID_PATTERN.matcher(id).matches()) throw new IllegalArgumentException("Invalid localCompletedRideId");
        return new File(dir, id + suffix);
    }

    private static JSONObject read(File file) throws IOException, JSONException {
        try (InputStream in = new FileInputStream(file)) {
            // The buffer is sized from the file length. The loop stops at end of stream, and only
            // the offset bytes actually read are decoded.
            byte[] bytes = new byte[(int) file.length()];
            int offset = 0;
            int read;
            while (offset < bytes.length && (read = in.read(bytes, offset, bytes.length - offset)) != -1) offset += read;
            return new JSONObject(new String(bytes, 0, offset, StandardCharsets.UTF_8));
        }
    }

    private void write(File file, JSONObject value) throws IOException {
        // The second exists() check handles the directory being present even though mkdirs
        // returned false.
        if (!dir.exists() && !dir.mkdirs() && !dir.exists()) throw new IOException("Could not create completed ride directory");
        // The full content goes to "<name>.tmp" first, and the target is only replaced by the
        // rename after that write completes.
        File temp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(temp, false)) {
            out.write(value.toString().getBytes(StandardCharsets.UTF_8));
        }
        // If the rename fails, the temp file stays behind and the old target is left unchanged.
        if (!temp.renameTo(file)) throw new IOException("Could not write " + file.getName());
    }
}
