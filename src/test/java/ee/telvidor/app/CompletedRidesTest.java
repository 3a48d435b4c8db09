/*
 * Exercises the completed-ride plugin methods end to end: saving, listing, reading, marking and
 * deleting rides, and uploading them through WorkManager to the shared stub backend or to a
 * one-off local server. Each test builds a fresh AppHarness and closes it afterwards. Rides are
 * saved through the plugin, then checked either through plugin replies or by reading a new
 * CompletedRideStore directly. Upload tests enqueue work and then mark its constraints met, which
 * with the harness's synchronous executor runs the worker before the assertions. The worker tests
 * instead call doWork themselves and compare the Result.
 */
package ee.telvidor.app;

import static ee.telvidor.app.AppHarness.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.testing.TestWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CompletedRidesTest {
    private AppHarness harness;
    private ForegroundPlugin plugin;

    @Before
    public void launch() {
        harness = new AppHarness();
        // ForegroundTracking is the name the bridge registers for ForegroundPlugin, and the
        // harness cast returns that type.
        plugin = harness.plugin("ForegroundTracking");
    }

    @After
    public void close() {
        harness.close();
    }

    private String save(int points) throws Exception {
        JSArray gpx = new JSArray();
        // Points step north by 1e-5 degrees and one second each from a fixed epoch-millisecond
        // start, so save(3) yields times 1_700_000_000_000, 1_700_000_001_000 and
        // 1_700_000_002_000.
        for (int i = 0; i < points; i++) gpx.put(json("lat", 59.4 + i * 1e-5, "lon", 24.7, "time", 1_700_000_000_000L + i * 1000L));
        // Each call gets a fresh clientSaveId, while the trace id and name stay the same for every
        // save.
        JSObject payload = json("clientSaveId", "save-" + UUID.randomUUID(), "localRideTraceId", "trace-1", "name", "Coast", "gpx", gpx);
        AppHarness.Reply saved = harness.call(plugin, "saveCompletedRide", json("payload", payload));
        assertTrue(saved.ok);
        // The reply's ride object carries the id that all later plugin calls and store reads use.
        return saved.data.getJSObject("ride").getString("localCompletedRideId");
    }

    private String enqueueAndRun(String id) throws Exception {
        // This call passes apiBaseUrl with a trailing slash and the re-enqueue in the upload test
        // passes it without, so an upload must work with either form.
        AppHarness.Reply reply = harness.call(plugin, "enqueueCompletedRideUpload", json("localCompletedRideId", id, "apiBaseUrl", AppHarness.apiBaseUrl() + "/", "authToken", AppHarness.TOKEN));
        assertEquals("enqueued", reply.data.getString("status"));
        // Meeting the constraints of the returned work id runs the worker synchronously, so the
        // upload has finished when this returns.
        WorkManagerTestInitHelper.getTestDriver(harness.app).setAllConstraintsMet(UUID.fromString(reply.data.getString("workId")));
        return reply.data.getString("workId");
    }

    private JSONObject metadata(String id) throws Exception {
        // A new store over the app context reads what was persisted, apart from any plugin reply.
        return new CompletedRideStore(harness.app).getCompletedRideMetadata(id);
    }

    @Test
    public void savesListsReadsMarksAndDeletesARide() throws Exception {
        String id = save(3);
        AppHarness.Reply list = harness.call(plugin, "listCompletedRides");
        JSONObject listed = list.data.getJSONArray("rides").getJSONObject(0);
        assertEquals(id, listed.getString("localCompletedRideId"));
        assertEquals("pending", listed.getString("status"));
        // A fresh save starts as pending, and the listing reports how many GPX points it holds.
        assertEquals(3, listed.getInt("pointCount"));

        AppHarness.Reply read = harness.call(plugin, "readCompletedRide", json("localCompletedRideId", id));
        assertEquals("Coast", read.data.getJSObject("payload").getString("name"));
        assertEquals(3, read.data.getJSObject("payload").getJSONArray("gpx").length());

        AppHarness.Reply marked = harness.call(plugin, "markCompletedRideStatus", json("localCompletedRideId", id, "status", "failed", "backendRideId", 77, "lastErrorCode", "network_error"));
        assertEquals("failed", marked.data.getJSObject("ride").getString("status"));
        // backendRideId is sent as an int 77 and read back as a long.
        assertEquals(77L, marked.data.getJSObject("ride").getLong("backendRideId"));
        assertEquals("network_error", marked.data.getJSObject("ride").getString("lastErrorCode"));

        assertTrue(harness.call(plugin, "deleteCompletedRide", json("localCompletedRideId", id)).data.getBool("deleted"));
        // A second delete of the same id resolves with deleted false rather than rejecting, while
        // reads of a removed or blank id, a mark of an unknown id and a save without payload all
        // reject.
        assertFalse(harness.call(plugin, "deleteCompletedRide", json("localCompletedRideId", id)).data.getBool("deleted"));
        assertFalse(harness.call(plugin, "readCompletedRide", json("localCompletedRideId", id)).ok);
        assertFalse(harness.call(plugin, "readCompletedRide", json("localCompletedRideId", " ")).ok);
        assertFalse(harness.call(plugin, "markCompletedRideStatus", json("localCompletedRideId", "nope", "status", "uploaded")).ok);
        assertFalse(harness.call(plugin, "saveCompletedRide", new JSObject()).ok);
    }

    @Test
    public void uploadsARideInChunksToTheBackend() throws Exception {
        // BACKEND is shared by every test in the JVM, so counts taken before the upload are
        // compared with counts after it.
        int finalizedBefore = AppHarness.BACKEND.received("finalize").size();
        List<String> chunksBefore = AppHarness.BACKEND.received("chunks");
        String id = save(6000);
        enqueueAndRun(id);

        List<String> chunks = AppHarness.BACKEND.received("chunks");
        // The 6000 points must arrive as exactly three new chunk bodies, the last with pointCount
        // 1000, followed by one finalize.
        assertEquals(chunksBefore.size() + 3, chunks.size());
        assertEquals(1000, new JSONObject(chunks.get(chunks.size() - 1)).getInt("pointCount"));
        assertEquals(finalizedBefore + 1, AppHarness.BACKEND.received("finalize").size());
        JSONObject ride = metadata(id);
        assertEquals("uploaded", ride.getString("status"));
        // A positive backendRideId shows a backend id was stored along with the uploaded status.
        assertTrue(ride.getLong("backendRideId") > 0);

        AppHarness.Reply again = harness.call(plugin, "enqueueCompletedRideUpload", json("localCompletedRideId", id, "apiBaseUrl", AppHarness.apiBaseUrl(), "authToken", AppHarness.TOKEN));
        // Re-enqueueing an uploaded ride resolves with already_uploaded and returns the stored
        // backendRideId.
        assertEquals("already_uploaded", again.data.getString("status"));
        assertEquals(ride.getLong("backendRideId"), again.data.getLong("backendRideId"));
        // Each of these rejects: no apiBaseUrl, no authToken, and an ftp base URL; the ftp case
        // passes a token too, so only the scheme differs.
        assertFalse(harness.call(plugin, "enqueueCompletedRideUpload", json("localCompletedRideId", id, "authToken", AppHarness.TOKEN)).ok);
        assertFalse(harness.call(plugin, "enqueueCompletedRideUpload", json("localCompletedRideId", id, "apiBaseUrl", AppHarness.apiBaseUrl())).ok);
        assertFalse(harness.call(plugin, "enqueueCompletedRideUpload", json("localCompletedRideId", id, "apiBaseUrl", "ftp://host", "authToken", "t")).ok);
    }

    @Test
    public void enqueuesPendingAndFailedRidesAndSkipsUploadedOnes() throws Exception {
        String pending = save(2);
        String failed = save(2);
        String uploaded = save(2);
        // Statuses are set through the store rather than the plugin, giving one failed and one
        // uploaded ride beside a pending one.
        new CompletedRideStore(harness.app).markStatus(failed, "failed", null, "network_error");
        new CompletedRideStore(harness.app).markStatus(uploaded, "uploaded", 5L, null);
        AppHarness.Reply reply = harness.call(plugin, "enqueuePendingCompletedRideUploads", json("apiBaseUrl", AppHarness.apiBaseUrl(), "authToken", AppHarness.TOKEN));
        assertEquals(2, reply.data.getInt("enqueuedCount"));
        assertEquals(1, reply.data.getInt("skippedUploadedCount"));
        JSONArray enqueued = reply.data.getJSONArray("enqueued");
        // The enqueued array follows save order, pending before failed, and the uploaded ride
        // appears only in skippedUploadedCount.
        assertEquals(pending, enqueued.getJSONObject(0).getString("localCompletedRideId"));
        assertEquals(failed, enqueued.getJSONObject(1).getString("localCompletedRideId"));
        for (int i = 0; i < enqueued.length(); i++) {
            // Each work id is released in turn, and with synchronous execution both uploads finish
            // before the status checks.
            WorkManagerTestInitHelper.getTestDriver(harness.app).setAllConstraintsMet(UUID.fromString(enqueued.getJSONObject(i).getString("workId")));
        }
        assertEquals("uploaded", metadata(pending).getString("status"));
        assertEquals("uploaded", metadata(failed).getString("status"));
    }

    /** Runs the worker against a server that answers every request of one path kind with a status. */
    private ListenableWorker.Result runWorker(String id, String token, String failingPath, int status) throws Exception {
        // Port 0 on the loopback address binds a free ephemeral port, read back below through
        // getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            boolean fail = path.contains(failingPath);
            // A matching path gets the given status with an empty object; otherwise session
            // creation gets uploadSessionId 9 and every other path, chunks and finalize alike,
            // gets rideId 12.
            String body = fail ? "{}" : path.endsWith("ride-upload-sessions") ? "{\"uploadSessionId\":9}" : "{\"rideId\":12}";
            // body.length() counts characters, equal to bytes here because every body is ASCII.
            ex.sendResponseHeaders(fail ? status : 200, body.length());
            ex.getResponseBody().write(body.getBytes());
            ex.close();
        });
        server.start();
        try {
            Data input = new Data.Builder()
                .putString(CompletedRideUploadWorker.KEY_LOCAL_COMPLETED_RIDE_ID, id)
                .putString(CompletedRideUploadWorker.KEY_API_BASE_URL, "http://127.0.0.1:" + server.getAddress().getPort())
                .putString(CompletedRideUploadWorker.KEY_AUTH_TOKEN, token)
                .build();
            // doWork runs on the test thread and returns the Result directly, without
            // WorkManager's queue or constraints.
            return TestWorkerBuilder.from(harness.app, CompletedRideUploadWorker.class, Executors.newSingleThreadExecutor()).setInputData(input).build().doWork();
        } finally {
            // The server stops even when doWork throws, so no listener outlives the call.
            server.stop(0);
        }
    }

    @Test
    public void workerFailsOnAuthAndConflictAndRetriesOnServerErrors() throws Exception {
        String id = save(6000);
        // This server ignores the token; the 401 comes from failing every path containing /api/,
        // so the first request fails and the worker ends with failure and upload_auth_required.
        assertEquals(ListenableWorker.Result.failure(), runWorker(id, "bad-token", "/api/", 401));
        assertEquals("failed", metadata(id).getString("status"));
        assertEquals("upload_auth_required", metadata(id).getString("lastErrorCode"));

        // A 409 on a path containing /chunks/1 is also final, with the chunk number in the error
        // code.
        assertEquals(ListenableWorker.Result.failure(), runWorker(id, AppHarness.TOKEN, "/chunks/1", 409));
        assertEquals("upload_chunk_1_conflict", metadata(id).getString("lastErrorCode"));

        // A 503 on finalize gives retry instead of failure, with the step and HTTP status in the
        // error code.
        assertEquals(ListenableWorker.Result.retry(), runWorker(id, AppHarness.TOKEN, "/finalize", 503));
        assertEquals("finalize_upload_session_http_503", metadata(id).getString("lastErrorCode"));

        // /none matches no path, so every request succeeds and the rideId 12 from the server
        // becomes backendRideId, showing that a ride left with earlier errors can still complete.
        assertEquals(ListenableWorker.Result.success(), runWorker(id, AppHarness.TOKEN, "/none", 500));
        assertEquals(12L, metadata(id).getLong("backendRideId"));
    }
}
