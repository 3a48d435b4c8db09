/*
 * Answers WebView requests on one tile path pattern, serving JPEG bytes from locally installed
 * SQLite tile packs when possible and otherwise proxying the request to a remote tile server. The
 * usable pack list is built from OfflinePackRegistryStore, cached together with a signature of its
 * entries, and rebuilt only when marked dirty. Open databases are cached by file path under the
 * instance lock. The most recently constructed resolver is registered statically, so the static
 * invalidate methods reach it after registry changes. close clears its caches and unregisters it.
 */
package ee.telvidor.app;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.getcapacitor.JSArray;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class OfflineTileResolver {
    private static final String TAG = "MOTA_OFFLINE_TILE";
    private static final String TILE_SOURCE_HEADER = "X-Mota-Tile-Source";
    // A system property may point the remote tile server elsewhere, such as a server on this machine.
    private static final String REMOTE_TILE_BASE_URL = System.getProperty("mota.remoteTileBaseUrl", "https://tiles.example/offline-jpg/epkv");
    /**
     * Only digit runs match, so parsing can fail only on overflow. Example:
     * /mota-offline/epkv/7/70/38.jpg gives z=7, x=70, y=38.
     */
    private static final Pattern TILE_PATH = Pattern.compile("^/mota-offline/epkv/(\\d+)/(\\d+)/(\\d+)\\.jpg$");
    /**
     * Requests above this zoom go straight to the remote server without querying local packs.
     */
    private static final int MAX_OFFLINE_ZOOM = 12;
    private static final Object ACTIVE_RESOLVER_LOCK = new Object();
    // The "estonia" pack is consulted last; otherwise newest install first, then by pack id.
    private static final Comparator<InstalledPack> PACK_PRECEDENCE = Comparator
            .comparingInt((InstalledPack pack) -> "estonia".equalsIgnoreCase(pack.packId) ? 1 : 0)
            .thenComparing(Comparator.comparingLong((InstalledPack pack) -> pack.installedAt).reversed())
            .thenComparing(pack -> pack.packId);

    /**
     * Most recently constructed instance, guarded by ACTIVE_RESOLVER_LOCK; the static invalidation
     * methods act on this one only.
     */
    private static OfflineTileResolver activeResolver;

    private final Context appContext;
    /**
     * Open databases keyed by absolute file path; only touched from methods synchronized on this
     * instance.
     */
    private final Map<String, SQLiteDatabase> databaseCache = new HashMap<>();
    private List<InstalledPack> cachedInstalledPacks = Collections.emptyList();
    /**
     * Concatenated packId, path and installedAt of each usable pack at the last rebuild; a change
     * closes all cached databases.
     */
    private String cachedRegistrySignature = "";
    /**
     * When true, the next getInstalledPacks re-reads the registry instead of returning
     * cachedInstalledPacks.
     */
    private boolean registryDirty = true;

    OfflineTileResolver(Context context) {
        // The instance is kept in a static field, so it holds the application context rather than
        // the caller's.
        this.appContext = context.getApplicationContext();
        synchronized (ACTIVE_RESOLVER_LOCK) {
            activeResolver = this;
        }
    }

    /**
     * Does nothing when no resolver is active; otherwise the next lookup re-reads the registry,
     * and every open pack database is closed now.
     */
    static void invalidateRegistry(String reason) {
        synchronized (ACTIVE_RESOLVER_LOCK) {
            if (activeResolver != null) {
                activeResolver.invalidateRegistryInternal(reason);
            }
        }
    }

    /**
     * Closes only the database at that path now, but still drops the cached pack list so the next
     * lookup re-reads the registry.
     */
    static void invalidatePackPath(String absoluteFilePath, String reason) {
        synchronized (ACTIVE_RESOLVER_LOCK) {
            if (activeResolver != null) {
                activeResolver.invalidatePackPathInternal(absoluteFilePath, reason);
            }
        }
    }

    /**
     * Returns null for anything outside the tile path so the WebView loads it normally. Inside the
     * path, non-GET gets 405 and an unparsable number gets 400; every other request gets a local
     * or remote response.
     */
    WebResourceResponse maybeIntercept(WebResourceRequest request) {
        if (request == null || request.getUrl() == null) {
            return null;
        }

        Uri requestUri = request.getUrl();
        String path = requestUri.getPath();
        if (path == null) {
            return null;
        }

        Matcher matcher = TILE_PATH.matcher(path);
        if (!matcher.matches()) {
            return null;
        }

        if (!"GET".equalsIgnoreCase(request.getMethod())) {
            return buildStatusResponse(405, "Method Not Allowed", "text/plain", "error");
        }

        int z = parseIntSafe(matcher.group(1));
        int x = parseIntSafe(matcher.group(2));
        int y = parseIntSafe(matcher.group(3));
        // A negative value here comes from parseIntSafe failing on a number too large for int,
        // such as a twelve-digit x.
        if (z < 0 || x < 0 || y < 0) {
            return buildStatusResponse(400, "Bad Request", "text/plain", "error");
        }

        if (z > MAX_OFFLINE_ZOOM) {
            Log.d(TAG, "zoom_skip z=" + z + " x=" + x + " y=" + y);
            return fetchRemoteTile(z, x, y, request, "skip", "zoom_cap");
        }

        byte[] localBytes = findLocalTile(z, x, y);
        if (localBytes != null) {
            Log.d(TAG, "local_hit z=" + z + " x=" + x + " y=" + y);
            Map<String, String> headers = new HashMap<>();
            // Local tiles may be cached by the WebView for five minutes; the source header marks
            // them as local.
            headers.put("Cache-Control", "public, max-age=300");
            headers.put(TILE_SOURCE_HEADER, "local");
            return new WebResourceResponse(
                    "image/jpeg",
                    null,
                    200,
                    "OK",
                    headers,
                    new ByteArrayInputStream(localBytes)
            );
        }

        Log.d(TAG, "local_miss z=" + z + " x=" + x + " y=" + y);
        return fetchRemoteTile(z, x, y, request, "fallback", "miss");
    }

    void close() {
        // The instance lock is let go before the static one is taken, since invalidation takes
        // them in the other order.
        synchronized (this) {
            closeAllDatabasesLocked();
            cachedInstalledPacks = Collections.emptyList();
            cachedRegistrySignature = "";
            registryDirty = true;
        }
        synchronized (ACTIVE_RESOLVER_LOCK) {
            if (activeResolver == this) {
                activeResolver = null;
            }
        }
    }

    /**
     * Packs are tried in PACK_PRECEDENCE order and the first hit wins. With B (installedAt 200), A
     * (100) and estonia (300), a tile stored in both A and estonia comes from A.
     */
    private byte[] findLocalTile(int z, int x, int y) {
        List<InstalledPack> installedPacks = getInstalledPacks();
        for (InstalledPack pack : installedPacks) {
            byte[] tileData = queryPackTile(pack, z, x, y);
            if (tileData != null) {
                Log.d(TAG, "pack_hit packId=" + pack.packId + " z=" + z + " x=" + x + " y=" + y);
                return tileData;
            }
        }

        return null;
    }

    /**
     * Rebuilds only when dirty. Entries marked installed false, lacking an id or path, or whose
     * file is not an existing regular file are dropped. The signature is built in registry order,
     * before sorting.
     */
    private synchronized List<InstalledPack> getInstalledPacks() {
        if (!registryDirty) {
            return cachedInstalledPacks;
        }

        JSArray registry = OfflinePackRegistryStore.readRegistry(appContext);
        List<InstalledPack> installedPacks = new ArrayList<>();
        StringBuilder signatureBuilder = new StringBuilder();

        for (int index = 0; index < registry.length(); index++) {
            JSONObject item = registry.optJSONObject(index);
            if (item == null || !item.optBoolean("installed", true)) {
                continue;
            }

            String packId = normalizeText(item.optString("packId", ""));
            String absoluteFilePath = normalizeText(item.optString("absoluteFilePath", ""));
            if (packId.isEmpty() || absoluteFilePath.isEmpty()) {
                continue;
            }

            File file = new File(absoluteFilePath);
            if (!file.isFile()) {
                continue;
            }

            long installedAt = item.optLong("installedAt", 0);
            InstalledPack pack = new InstalledPack(packId, absoluteFilePath, installedAt);
            installedPacks.add(pack);
            signatureBuilder.append(pack.packId)
                .append('|')
                .append(pack.absoluteFilePath)
                .append('|')
                .append(pack.installedAt)
                .append('\n');
        }

        installedPacks.sort(PACK_PRECEDENCE);
        String nextSignature = signatureBuilder.toString();
        // Databases are closed only when the usable pack set differs. After
        // invalidatePackPathInternal the cached signature is empty, so any non-empty new signature
        // closes them all here.
        if (!cachedRegistrySignature.equals(nextSignature)) {
            Log.d(TAG, "registry_refresh installedPacks=" + installedPacks.size());
            closeAllDatabasesLocked();
            cachedRegistrySignature = nextSignature;
        }

        // A snapshot copy: findLocalTile iterates it outside the lock while a later rebuild
        // replaces the field.
        cachedInstalledPacks = Collections.unmodifiableList(new ArrayList<>(installedPacks));
        registryDirty = false;
        return cachedInstalledPacks;
    }

    /**
     * Returns the first stored blob for zoom, column and row, or null when the pack has no such
     * row, so findLocalTile moves on to the next pack.
     */
    private byte[] queryPackTile(InstalledPack pack, int z, int x, int y) {
        SQLiteDatabase database = getDatabase(pack);
        if (database == null) {
            return null;
        }

        Cursor cursor = null;
        try {
            cursor = database.rawQuery(
                    "SELECT tile_data FROM tiles WHERE zoom_level = ? AND tile_column = ? AND tile_row = ? LIMIT 1",
                    new String[] { Integer.toString(z), Integer.toString(x), Integer.toString(y) }
            );
            if (!cursor.moveToFirst()) {
                return null;
            }

            return cursor.getBlob(0);
        } catch (Exception error) {
            // Any query failure closes only this pack's database and marks the registry dirty, so
            // the next request re-checks whether the file still exists.
            Log.w(TAG, "tile_query_failed packId=" + pack.packId + " path=" + pack.absoluteFilePath, error);
            synchronized (this) {
                closeDatabaseLocked(pack.absoluteFilePath);
                registryDirty = true;
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Reuses a cached handle while it is still open, and otherwise opens the file read-only. An
     * open failure returns null, which queryPackTile treats like a missing tile.
     */
    private synchronized SQLiteDatabase getDatabase(InstalledPack pack) {
        SQLiteDatabase existing = databaseCache.get(pack.absoluteFilePath);
        if (existing != null && existing.isOpen()) {
            return existing;
        }

        try {
            SQLiteDatabase database = SQLiteDatabase.openDatabase(
                    pack.absoluteFilePath,
                    null,
                    SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS
            );
            databaseCache.put(pack.absoluteFilePath, database);
            Log.d(TAG, "db_open packId=" + pack.packId + " path=" + pack.absoluteFilePath);
            return database;
        } catch (Exception error) {
            Log.w(TAG, "db_open_failed packId=" + pack.packId + " path=" + pack.absoluteFilePath, error);
            databaseCache.remove(pack.absoluteFilePath);
            return null;
        }
    }

    /**
     * Requests the same z/x/y from REMOTE_TILE_BASE_URL and passes the server's status code
     * through, including error codes. tileSource goes into the response header; reason is only
     * logged.
     */
    private WebResourceResponse fetchRemoteTile(
            int z,
            int x,
            int y,
            WebResourceRequest request,
            String tileSource,
            String reason
    ) {
        HttpURLConnection connection = null;

        try {
            String remoteUrl = REMOTE_TILE_BASE_URL + "/" + z + "/" + x + "/" + y + ".jpg";
            URL url = new URL(remoteUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(12000);
            connection.setUseCaches(true);

            copyHeaderIfPresent(request, connection, "Accept");
            copyHeaderIfPresent(request, connection, "User-Agent");

            int statusCode = connection.getResponseCode();
            // Error statuses are read from the error stream, which can be null; an empty stream is
            // used then, so the response always has a body.
            InputStream bodyStream = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (bodyStream == null) {
                bodyStream = new ByteArrayInputStream(new byte[0]);
            }

            DisconnectOnCloseInputStream wrappedStream = new DisconnectOnCloseInputStream(bodyStream, connection);
            // The wrapper now owns the connection and disconnects it when the WebView closes the
            // body. Clearing the local keeps the catch block from disconnecting a connection
            // already handed over.
            connection = null;

            String contentType = normalizeText(connectionSafeContentType(wrappedStream));
            // Without a Content-Type, a 200 is labelled image/jpeg and any other status
            // text/plain. Example: "image/jpeg; charset=binary" gives MIME image/jpeg and encoding
            // binary.
            String mimeType = extractMimeType(contentType, statusCode == 200 ? "image/jpeg" : "text/plain");
            String encoding = extractEncoding(contentType);

            Map<String, String> responseHeaders = new HashMap<>();
            String cacheControl = normalizeText(connectionSafeHeader(wrappedStream, "Cache-Control"));
            if (!cacheControl.isEmpty()) {
                responseHeaders.put("Cache-Control", cacheControl);
            }
            responseHeaders.put(TILE_SOURCE_HEADER, tileSource);

            Log.d(
                    TAG,
                    "fallback_used z=" + z + " x=" + x + " y=" + y
                            + " source=" + reason
                            + " code=" + statusCode
            );

            return new WebResourceResponse(
                    mimeType,
                    encoding.isEmpty() ? null : encoding,
                    statusCode,
                    reasonPhrase(statusCode),
                    responseHeaders,
                    wrappedStream
            );
        } catch (Exception error) {
            // Any exception, such as a connect timeout after 8 s or a read timeout after 12 s,
            // ends in an empty-bodied 502 that carries the tile source header.
            Log.w(TAG, "remote_tile_failed z=" + z + " x=" + x + " y=" + y + " source=" + reason, error);
            if (connection != null) {
                connection.disconnect();
            }
            return buildStatusResponse(502, "Bad Gateway", "text/plain", tileSource);
        }
    }

    /**
     * Looks up the WebView's header by exact name and then by lower-case name; blank values are
     * not forwarded.
     */
    private void copyHeaderIfPresent(WebResourceRequest request, HttpURLConnection connection, String headerName) {
        if (request == null || request.getRequestHeaders() == null) {
            return;
        }

        String value = request.getRequestHeaders().get(headerName);
        if (value == null) {
            value = request.getRequestHeaders().get(headerName.toLowerCase(Locale.ROOT));
        }
        if (value != null && !value.trim().isEmpty()) {
            connection.setRequestProperty(headerName, value);
        }
    }

    /**
     * Keeps the text before the first ';', trimmed; empty input returns fallback.
     */
    private String extractMimeType(String rawContentType, String fallback) {
        if (rawContentType == null || rawContentType.isEmpty()) {
            return fallback;
        }

        int separator = rawContentType.indexOf(';');
        return separator >= 0 ? rawContentType.substring(0, separator).trim() : rawContentType.trim();
    }

    /**
     * Returns the value of the first parameter starting with charset= in any case, or an empty
     * string when there is none.
     */
    private String extractEncoding(String rawContentType) {
        if (rawContentType == null || rawContentType.isEmpty()) {
            return "";
        }

        String[] parts = rawContentType.split(";");
        for (String part : parts) {
            String trimmed = part.trim();
            if (trimmed.toLowerCase(Locale.ROOT).startsWith("charset=")) {
                return trimmed.substring("charset=".length()).trim();
            }
        }

        return "";
    }

    /**
     * Builds an empty-bodied response with only the source header; maybeIntercept passes "error"
     * as the source for 400 and 405.
     */
    private WebResourceResponse buildStatusResponse(int statusCode, String reasonPhrase, String mimeType, String tileSource) {
        Map<String, String> headers = new HashMap<>();
        headers.put(TILE_SOURCE_HEADER, tileSource);
        return new WebResourceResponse(
                mimeType,
                "utf-8",
                statusCode,
                reasonPhrase,
                headers,
                new ByteArrayInputStream(new byte[0])
        );
    }

    /**
     * Java monitors are reentrant, so this can be called from the other synchronized methods that
     * already hold the lock.
     */
    private synchronized void closeAllDatabasesLocked() {
        for (Map.Entry<String, SQLiteDatabase> entry : databaseCache.entrySet()) {
            SQLiteDatabase database = entry.getValue();
            if (database != null && database.isOpen()) {
                database.close();
            }
        }
        databaseCache.clear();
    }

    private synchronized void closeDatabaseLocked(String absoluteFilePath) {
        SQLiteDatabase database = databaseCache.remove(absoluteFilePath);
        if (database != null && database.isOpen()) {
            database.close();
        }
    }

    /**
     * Clears the pack list and the signature together, so the next rebuild starts fresh.
     */
    private synchronized void invalidateRegistryInternal(String reason) {
        Log.d(TAG, "resolver_invalidate_registry reason=" + normalizeText(reason));
        cachedInstalledPacks = Collections.emptyList();
        cachedRegistrySignature = "";
        registryDirty = true;
        closeAllDatabasesLocked();
    }

    private synchronized void invalidatePackPathInternal(String absoluteFilePath, String reason) {
        String normalizedPath = normalizeText(absoluteFilePath);
        if (!normalizedPath.isEmpty()) {
            Log.d(TAG, "resolver_invalidate_pack reason=" + normalizeText(reason) + " path=" + normalizedPath);
            closeDatabaseLocked(normalizedPath);
        }
        cachedInstalledPacks = Collections.emptyList();
        cachedRegistrySignature = "";
        registryDirty = true;
    }

    /**
     * Returns -1 for anything Integer.parseInt rejects, which maybeIntercept turns into a 400.
     */
    private int parseIntSafe(String value) {
        try {
            return Integer.parseInt(value);
        } catch (Exception ignored) {
            return -1;
        }
    }

    private String normalizeText(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Codes without a case map to "Error" from 400 upward and "OK" below that; for example, 403
     * gives Error and 304 gives OK.
     */
    private String reasonPhrase(int statusCode) {
        switch (statusCode) {
            case 200:
                return "OK";
            case 400:
                return "Bad Request";
            case 404:
                return "Not Found";
            case 405:
                return "Method Not Allowed";
            case 502:
                return "Bad Gateway";
            default:
                return statusCode >= 400 ? "Error" : "OK";
        }
    }

    /**
     * Reads the Content-Type captured when the wrapper was built; any other stream type gives an
     * empty string.
     */
    private String connectionSafeContentType(InputStream wrappedStream) {
        if (wrappedStream instanceof DisconnectOnCloseInputStream) {
            return normalizeText(((DisconnectOnCloseInputStream) wrappedStream).getContentType());
        }
        return "";
    }

    private String connectionSafeHeader(InputStream wrappedStream, String name) {
        if (wrappedStream instanceof DisconnectOnCloseInputStream) {
            return normalizeText(((DisconnectOnCloseInputStream) wrappedStream).getHeader(name));
        }
        return "";
    }

    /**
     * Immutable record of one usable registry entry, used for ordering and as the key for the
     * database cache.
     */
    private static final class InstalledPack {
        final String packId;
        final String absoluteFilePath;
        final long installedAt;

        InstalledPack(String packId, String absoluteFilePath, long installedAt) {
            this.packId = packId;
            this.absoluteFilePath = absoluteFilePath;
            this.installedAt = installedAt;
        }
    }

    /**
     * Keeps the response body with its connection, so headers stay readable after fetchRemoteTile
     * clears its own reference, and closing the body ends the connection.
     */
    private static final class DisconnectOnCloseInputStream extends FilterInputStream {
        private final HttpURLConnection connection;
        private final String contentType;

        DisconnectOnCloseInputStream(InputStream delegate, HttpURLConnection connection) {
            super(delegate);
            this.connection = connection;
            // Captured once at construction; getResponseCode has already run by then, so the
            // headers are available.
            this.contentType = connection != null ? connection.getContentType() : "";
        }

        String getContentType() {
            return contentType;
        }

        /**
         * Reads the header from the connection at call time instead of a stored copy.
         */
        String getHeader(String name) {
            return connection != null ? connection.getHeaderField(name) : "";
        }

        @Override
        public void close() throws IOException {
            // The disconnect is in finally, so the connection ends even when closing the
            // underlying stream throws.
            try {
                super.close();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }
}
