/*
 * Keeps a list of offline map pack records as one JSON array string in private shared preferences,
 * with read, insert-or-replace, remove and lookup by pack id. Every operation re-reads and parses
 * the whole array, works on it in memory and, for changes, writes the full array back. Pack ids
 * are compared after trimming, and entries that are not JSON objects are skipped. Each returned
 * object is a fresh object parsed from stored text, so changing it does not change the stored
 * data.
 */
package ee.telvidor.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class OfflinePackRegistryStore {
    private static final String PREFS_NAME = "mota_offline_maps";
    private static final String REGISTRY_KEY = "offline_pack_registry_v1";

    private OfflinePackRegistryStore() {}

    /**
     * Returns copies of all object entries in stored order; a missing or unparsable stored value
     * yields an empty array, because readRawRegistry falls back to one.
     */
    static JSArray readRegistry(Context context) {
        JSONArray raw = readRawRegistry(context);
        JSArray result = new JSArray();

        for (int i = 0; i < raw.length(); i++) {
            JSONObject entry = raw.optJSONObject(i);
            if (entry == null) {
                continue;
            }

            try {
                result.put(new JSObject(entry.toString()));
            } catch (JSONException ex) {
                throw new IllegalStateException("Could not read offline pack registry entry", ex);
            }
        }

        return result;
    }

    /**
     * Input is normalized before anything is written, so an invalid entry throws and storage stays
     * unchanged. Only the first stored entry whose trimmed packId matches is replaced; otherwise
     * the entry is appended. Example: stored [a], input packId " b " gives stored [a, b], with b's
     * id saved as "b".
     */
    static JSObject upsertRegistryEntry(Context context, JSObject input) {
        String packId = normalizeText(input.getString("packId"));
        if (packId.isEmpty()) {
            throw new IllegalArgumentException("Missing packId");
        }

        JSONArray raw = readRawRegistry(context);
        JSONObject normalized = normalizeEntry(input);
        boolean replaced = false;

        for (int i = 0; i < raw.length(); i++) {
            JSONObject current = raw.optJSONObject(i);
            if (current == null) {
                continue;
            }

            if (packId.equals(normalizeText(current.optString("packId", "")))) {
                try {
                    raw.put(i, normalized);
                } catch (JSONException ex) {
                    throw new IllegalStateException("Could not update offline pack registry entry", ex);
                }
                replaced = true;
                break;
            }
        }

        if (!replaced) {
            raw.put(normalized);
        }

        // If the stored text could not be parsed, raw started empty, so this write leaves an array
        // holding only this entry.
        writeRawRegistry(context, raw);

        try {
            return new JSObject(normalized.toString());
        } catch (JSONException ex) {
            throw new IllegalStateException("Could not serialize offline pack registry entry", ex);
        }
    }

    /**
     * Drops every entry whose trimmed packId matches, not just the first, and writes only when
     * something was removed. Non-object entries are also left out of that write. A blank id
     * returns false without reading storage.
     */
    static boolean removeRegistryEntry(Context context, String packId) {
        String normalizedPackId = normalizeText(packId);
        if (normalizedPackId.isEmpty()) {
            return false;
        }

        JSONArray raw = readRawRegistry(context);
        JSONArray filtered = new JSONArray();
        boolean removed = false;

        for (int i = 0; i < raw.length(); i++) {
            JSONObject current = raw.optJSONObject(i);
            if (current == null) {
                continue;
            }

            if (normalizedPackId.equals(normalizeText(current.optString("packId", "")))) {
                removed = true;
                continue;
            }

            filtered.put(current);
        }

        if (removed) {
            writeRawRegistry(context, filtered);
        }

        return removed;
    }

    /**
     * Returns a copy of the first matching entry, or null for a blank id or no match.
     */
    static JSObject findRegistryEntry(Context context, String packId) {
        String normalizedPackId = normalizeText(packId);
        if (normalizedPackId.isEmpty()) {
            return null;
        }

        JSONArray raw = readRawRegistry(context);
        for (int i = 0; i < raw.length(); i++) {
            JSONObject current = raw.optJSONObject(i);
            if (current == null) {
                continue;
            }

            if (!normalizedPackId.equals(normalizeText(current.optString("packId", "")))) {
                continue;
            }

            try {
                return new JSObject(current.toString());
            } catch (JSONException ex) {
                throw new IllegalStateException("Could not deserialize offline pack registry entry", ex);
            }
        }

        return null;
    }

    /**
     * Builds a new object with only known keys, so other keys in input are dropped. The id, file
     * name, storage target and path must be non-blank after trimming. installed defaults to true,
     * and installedAt defaults to now, so re-saving an entry without it moves its install time
     * forward.
     */
    private static JSONObject normalizeEntry(JSObject input) {
        JSONObject result = new JSONObject();

        String packId = normalizeText(input.getString("packId"));
        String fileName = normalizeText(input.getString("fileName"));
        String storageTargetId = normalizeText(input.getString("storageTargetId"));
        String absoluteFilePath = normalizeText(input.getString("absoluteFilePath"));

        if (packId.isEmpty()) {
            throw new IllegalArgumentException("Missing packId");
        }

        if (fileName.isEmpty()) {
            throw new IllegalArgumentException("Missing fileName");
        }

        if (storageTargetId.isEmpty()) {
            throw new IllegalArgumentException("Missing storageTargetId");
        }

        if (absoluteFilePath.isEmpty()) {
            throw new IllegalArgumentException("Missing absoluteFilePath");
        }

        try {
            result.put("packId", packId);
            result.put("fileName", fileName);
            result.put("storageTargetId", storageTargetId);
            result.put("absoluteFilePath", absoluteFilePath);
            result.put("installed", input.getBoolean("installed", true));

            // A sizeBytes or installedAt value that getLong cannot read as a number throws
            // JSONException, which is rethrown below as IllegalArgumentException.
            if (!input.isNull("sizeBytes")) {
                result.put("sizeBytes", input.getLong("sizeBytes"));
            }

            if (input.has("sha256")) {
                String sha256 = normalizeText(input.getString("sha256"));
                if (!sha256.isEmpty()) {
                    result.put("sha256", sha256);
                }
            }

            long installedAt = !input.isNull("installedAt")
                    ? input.getLong("installedAt")
                    : System.currentTimeMillis();
            result.put("installedAt", installedAt);
        } catch (JSONException ex) {
            throw new IllegalArgumentException("Invalid offline pack registry entry", ex);
        }

        return result;
    }

    /**
     * Any parse failure, including stored text that is not a JSON array, gives an empty registry
     * instead of an error.
     */
    private static JSONArray readRawRegistry(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String raw = prefs.getString(REGISTRY_KEY, "[]");

        try {
            return new JSONArray(raw);
        } catch (Exception ex) {
            return new JSONArray();
        }
    }

    private static void writeRawRegistry(Context context, JSONArray items) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read right after this sees the new array.
        prefs.edit().putString(REGISTRY_KEY, items.toString()).apply();
    }

    private static String normalizeText(String value) {
        return value == null ? "" : value.trim();
    }
}
