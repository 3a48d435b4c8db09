/*
 * These Robolectric tests drive the "OfflineMaps" plugin through AppHarness calls and check the
 * replies, the files on disk and what the local backend logged. They cover storage targets, the
 * pack registry, pack download with checksum check and resume, GPX export through the share sheet,
 * and map tiles that the web view client intercepts. Each test gets a new harness and plugin from
 * launch, and close shuts the harness down after it. Packs and fallback tiles are written under
 * AppHarness.BACKEND_DIR so the backend can serve them. The offline maps folder comes from the
 * plugin's own first storage target, so partial files and tile databases land where the plugin
 * looks.
 */
package ee.telvidor.app;

import static ee.telvidor.app.AppHarness.json;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class OfflineMapsTest {
    private AppHarness harness;
    private OfflineMapsPlugin plugin;

    @Before
    public void launch() {
        harness = new AppHarness();
        plugin = harness.plugin("OfflineMaps");
    }

    @After
    public void close() {
        harness.close();
    }

    /**
     * A seeded Random gives the same bytes on every run, so sizes and checksums can be repeated.
     * Seed 1 and seed 2 give the two different packs used below.
     */
    private static byte[] packBytes(int size, long seed) {
        byte[] bytes = new byte[size];
        new Random(seed).nextBytes(bytes);
        return bytes;
    }

    /**
     * Gives lowercase hex with two characters per byte, so 64 characters in all. The plugin's
     * sha256 fields and checksum errors are compared against this form.
     */
    private static String sha256(byte[] bytes) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) out.append(String.format("%02x", b));
        return out.toString();
    }

    /**
     * Writes the pack under the backend's packs folder and returns the URL at which the same file
     * is requested. Parent folders are created first because the folder may not exist yet.
     */
    private static String serve(String name, byte[] bytes) throws Exception {
        Path file = AppHarness.BACKEND_DIR.resolve("packs/" + name);
        Files.createDirectories(file.getParent());
        Files.write(file, bytes);
        return AppHarness.apiBaseUrl() + "/packs/" + name;
    }

    /**
     * Every download made through this helper targets the "primary" storage target.
     */
    private AppHarness.Reply download(String packId, String fileName, String url, int size, String sha) throws Exception {
        return harness.call(plugin, "downloadOfflinePack", json("packId", packId, "fileName", fileName, "storageTargetId", "primary", "downloadUrl", url, "sizeBytes", size, "sha256", sha));
    }

    /**
     * Target 0 is the "primary" one (see listsWritableStorageTargets), so this is the folder that
     * download() installs into.
     */
    private File offlineMapsDir() throws Exception {
        JSONArray targets = harness.call(plugin, "listOfflineStorageTargets").data.getJSONArray("targets");
        return new File(targets.getJSONObject(0).getString("offlineMapsPath"));
    }

    @Test
    @Config(shadows = ShadowSdCardContextImpl.class)
    public void listsWritableStorageTargets() throws Exception {
        // sdCardFilesDir is null at this point, so the shadow returns the platform's folders
        // unchanged and only the primary target is expected.
        JSONArray targets = harness.call(plugin, "listOfflineStorageTargets").data.getJSONArray("targets");
        assertEquals(1, targets.length());
        assertEquals("primary", targets.getJSONObject(0).getString("id"));
        assertTrue(targets.getJSONObject(0).getBoolean("writable"));
        assertTrue(new File(targets.getJSONObject(0).getString("offlineMapsPath")).isDirectory());

        // The card folder sits under the cache dir so that it exists and is writable in the test
        // sandbox. The path check further down is a prefix check against this folder.
        File card = new File(harness.app.getCacheDir(), "sdcard/Android/data/ee.telvidor.app/files");
        // Setting the shadow's static field makes getExternalFilesDirs add this folder as an extra
        // entry, which the plugin should report as a second, "secondary" target.
        ShadowSdCardContextImpl.sdCardFilesDir = card;
        targets = harness.call(plugin, "listOfflineStorageTargets").data.getJSONArray("targets");
        assertEquals(2, targets.length());
        assertEquals("secondary", targets.getJSONObject(1).getString("id"));
        assertTrue(targets.getJSONObject(1).getBoolean("writable"));
        assertTrue(targets.getJSONObject(1).getString("offlineMapsPath").startsWith(card.getAbsolutePath()));
        // The field is static and so outlives this test; clearing it gives later tests the
        // single-target case again.
        ShadowSdCardContextImpl.sdCardFilesDir = null;
    }

    @Test
    public void storesAndRemovesRegistryEntries() throws Exception {
        // The registry keeps sizeBytes and sha256 exactly as given. "abc" is not checked against
        // any file here.
        AppHarness.Reply stored = harness.call(plugin, "upsertOfflinePackRegistryEntry", json("packId", "north", "fileName", "north.mbtiles", "storageTargetId", "primary", "sizeBytes", 2048, "sha256", "abc"));
        assertTrue(stored.ok);
        JSONArray packs = harness.call(plugin, "getOfflinePackRegistry").data.getJSONArray("packs");
        assertEquals(1, packs.length());
        assertEquals("north", packs.getJSONObject(0).getString("packId"));
        assertEquals(2048, packs.getJSONObject(0).getLong("sizeBytes"));
        assertTrue(harness.call(plugin, "removeOfflinePackRegistryEntry", json("packId", "north")).data.getBool("removed"));
        assertEquals(0, harness.call(plugin, "getOfflinePackRegistry").data.getJSONArray("packs").length());
        // A fileName that contains a parent-directory step makes the upsert fail, so no entry can
        // name a file outside the maps folder.
        assertFalse(harness.call(plugin, "upsertOfflinePackRegistryEntry", json("packId", "x", "fileName", "../x", "storageTargetId", "primary")).ok);

        // This calls the store directly with JSONObject.NULL values. A null "installed" is
        // expected to become true, a null sizeBytes to be dropped from the entry, and a null
        // installedAt to be filled with a positive time.
        JSObject nulls = OfflinePackRegistryStore.upsertRegistryEntry(harness.app, json("packId", "south", "fileName", "south.mbtiles", "storageTargetId", "primary",
            "absoluteFilePath", "/maps/south.mbtiles", "installed", JSONObject.NULL, "sizeBytes", JSONObject.NULL, "installedAt", JSONObject.NULL));
        assertTrue(nulls.getBool("installed"));
        assertFalse(nulls.has("sizeBytes"));
        assertTrue(nulls.getLong("installedAt") > 0);
    }

    @Test
    public void downloadsInstallsAndDeletesAPack() throws Exception {
        byte[] bytes = packBytes(300_000, 1);
        String url = serve("north.mbtiles", bytes);
        // The listener is registered before the download starts, so every progress event it emits
        // is captured.
        MessageHandler progress = harness.listen(plugin, "offlinePackDownloadProgress");
        AppHarness.Reply reply = download("north", "north.mbtiles", url, bytes.length, sha256(bytes));
        assertTrue(reply.ok);
        assertEquals(sha256(bytes), reply.data.getString("sha256"));
        File installed = new File(reply.data.getString("absoluteFilePath"));
        assertArrayEquals(bytes, Files.readAllBytes(installed.toPath()));
        List<JSObject> events = AppHarness.events(progress);
        assertFalse(events.isEmpty());
        // The final event reports 100 percent; earlier events are not checked.
        assertEquals(100, events.get(events.size() - 1).getInt("progressPercent"));
        JSONArray packs = harness.call(plugin, "getOfflinePackRegistry").data.getJSONArray("packs");
        assertEquals(sha256(bytes), packs.getJSONObject(0).getString("sha256"));

        // Deleting removes both the file and the registry entry. A second delete of the same
        // packId answers with notFound rather than an error.
        AppHarness.Reply deleted = harness.call(plugin, "deleteOfflinePack", json("packId", "north"));
        assertTrue(deleted.data.getBool("fileDeleted") && deleted.data.getBool("removed"));
        assertFalse(installed.exists());
        assertTrue(harness.call(plugin, "deleteOfflinePack", json("packId", "north")).data.getBool("notFound"));
    }

    @Test
    public void rejectsAWrongChecksumAndResumesAPartialFile() throws Exception {
        byte[] bytes = packBytes(200_000, 2);
        String url = serve("south.mbtiles", bytes);
        // The expected checksum has its first two hex digits replaced by "00". The error has code
        // checksum_mismatch and returns both hashes under data.
        AppHarness.Reply wrong = download("south", "south.mbtiles", url, bytes.length, "00" + sha256(bytes).substring(2));
        assertFalse(wrong.ok);
        assertEquals("checksum_mismatch", wrong.data.getString("code"));
        assertEquals(sha256(bytes), wrong.data.getJSObject("data").getString("actual"));
        assertTrue(wrong.data.getJSObject("data").getString("expected").startsWith("00"));

        File partial = new File(offlineMapsDir(), "south.mbtiles.tmp");
        Files.write(partial.toPath(), Arrays.copyOf(bytes, 120_000));
        AppHarness.Reply resumed = download("south", "south.mbtiles", url, bytes.length, sha256(bytes));
        assertTrue(resumed.ok);
        assertArrayEquals(bytes, Files.readAllBytes(new File(offlineMapsDir(), "south.mbtiles").toPath()));
        // The backend logs each Range request as "<path> <header>". The last entry shows that the
        // plugin asked only for the bytes from offset 120000 onward, yet the installed file is
        // still complete.
        List<String> ranges = AppHarness.BACKEND.received("ranges");
        assertEquals("/packs/south.mbtiles bytes=120000-", ranges.get(ranges.size() - 1));
    }

    @Test
    public void exportsGpxThroughTheShareSheet() throws Exception {
        String gpx = "<gpx><trk><name>Coast</name></trk></gpx>";
        assertTrue(harness.call(plugin, "exportGpxFile", json("fileName", "coast", "content", gpx)).ok);
        // ".gpx" is added to the given fileName, and the file is written under cacheDir/exports.
        File exported = new File(harness.app.getCacheDir(), "exports/coast.gpx");
        assertEquals(gpx, new String(Files.readAllBytes(exported.toPath()), StandardCharsets.UTF_8));
        // The file is shared through a chooser. The chooser wraps a share intent whose
        // EXTRA_STREAM is a content URI from the app's fileprovider authority.
        Intent chooser = shadowOf(harness.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("ee.telvidor.app.fileprovider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith("/coast.gpx"));
        // Content made only of whitespace is rejected.
        assertFalse(harness.call(plugin, "exportGpxFile", json("fileName", "coast", "content", " ")).ok);
    }

    /**
     * Builds a minimal MBTiles SQLite file holding one tile at zoom 10, column 570, row 300 with
     * the given bytes. It then registers the file with the given installedAt, and packs are
     * ordered by that value.
     */
    private void installTilePack(String packId, long installedAt, byte[] tile) throws Exception {
        File file = new File(offlineMapsDir(), packId + ".mbtiles");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
        ContentValues row = new ContentValues();
        row.put("zoom_level", 10);
        row.put("tile_column", 570);
        row.put("tile_row", 300);
        row.put("tile_data", tile);
        db.insert("tiles", null, row);
        db.close();
        harness.call(plugin, "upsertOfflinePackRegistryEntry", json("packId", packId, "fileName", file.getName(), "storageTargetId", "primary", "installedAt", installedAt));
    }

    /**
     * Sends a request through the bridge's WebViewClient, as the web view would, to the offline
     * tile path, and returns whatever the client answers.
     */
    private WebResourceResponse tile(String method, String path) {
        return harness.activity.getBridge().getWebViewClient().shouldInterceptRequest(
            harness.activity.getBridge().getWebView(), MainActivityTest.request(method, "https://localhost/mota-offline/epkv/" + path));
    }

    @Test
    public void servesTilesFromPacksInPrecedenceElseFromTheServer() throws Exception {
        // With estonia (installedAt 300, byte 1) and north (installedAt 100, byte 2) both holding
        // the same tile, north's byte is served with source "local".
        installTilePack("estonia", 300, new byte[] { 1 });
        installTilePack("north", 100, new byte[] { 2 });
        WebResourceResponse local = tile("GET", "10/570/300.jpg");
        assertEquals("local", local.getResponseHeaders().get("X-Mota-Tile-Source"));
        assertArrayEquals(new byte[] { 2 }, local.getData().readAllBytes());
        // Adding west (installedAt 200, byte 3) changes the answer to west's byte, even though
        // north has the lower installedAt.
        installTilePack("west", 200, new byte[] { 3 });
        assertArrayEquals(new byte[] { 3 }, tile("GET", "10/570/300.jpg").getData().readAllBytes());

        // Tile 10/571/300 is in no pack, so it is placed on the backend. The response is expected
        // to come from there with source "fallback".
        Path remote = AppHarness.BACKEND_DIR.resolve("tiles/10/571/300.jpg");
        Files.createDirectories(remote.getParent());
        Files.write(remote, new byte[] { 9, 9 });
        WebResourceResponse miss = tile("GET", "10/571/300.jpg");
        assertEquals("fallback", miss.getResponseHeaders().get("X-Mota-Tile-Source"));
        assertArrayEquals(new byte[] { 9, 9 }, miss.getData().readAllBytes());
        // Zoom 13 is answered 404 with source "skip" instead of "fallback", and no backend file
        // exists for this tile.
        WebResourceResponse deep = tile("GET", "13/4000/2000.jpg");
        assertEquals("skip", deep.getResponseHeaders().get("X-Mota-Tile-Source"));
        assertEquals(404, deep.getStatusCode());
        // Only GET is served; a POST to a tile path gets 405.
        assertEquals(405, tile("POST", "10/570/300.jpg").getStatusCode());
    }
}
