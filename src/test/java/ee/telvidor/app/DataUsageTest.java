/*
 * Robolectric tests for how ForegroundPlugin counts the app's network traffic during a ride and
 * reports it to the backend. Each test starts from a finished ride: between the plugin's start and
 * stop, the shadowed traffic counters grow by 5000 received and 1200 sent bytes. The test then
 * finalizes, discards or syncs that count and checks the reply, what the shared test backend
 * received, and the ride status saved in RideStore. The shadow's counters are static and are only
 * ever added to, so every assertion depends on how much they grew since a ride started.
 */
package ee.telvidor.app;

import static ee.telvidor.app.AppHarness.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;

import com.getcapacitor.JSObject;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUidTrafficStats.class)
public class DataUsageTest {
    private AppHarness harness;
    private ForegroundPlugin plugin;

    @Before
    public void launch() throws Exception {
        harness = new AppHarness(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        plugin = harness.plugin("ForegroundTracking");
        // The counters are raised only while the ride runs, so the summary can hold just the bytes
        // moved between start and stop.
        harness.call(plugin, "start", json("mode", "ride"));
        ShadowUidTrafficStats.rxBytes += 5000;
        ShadowUidTrafficStats.txBytes += 1200;
        harness.call(plugin, "stop");
    }

    @After
    public void close() {
        harness.close();
    }

    private AppHarness.Reply finalizeRide(String token) throws Exception {
        // The distance of 12345.5 is passed in unchanged, so the summary must echo it exactly;
        // only the token changes between tests.
        return harness.call(plugin, "finalizeRideDataUsage", json("distanceMeters", 12345.5, "apiBaseUrl", AppHarness.apiBaseUrl(), "authToken", token));
    }

    @Test
    public void finalizeSendsTheRideSummaryAndMarksTheRideSaved() throws Exception {
        // The backend keeps what it received across tests, so each test counts uploads before it
        // acts and compares the difference.
        int before = AppHarness.BACKEND.received("ride-data-usage").size();
        AppHarness.Reply reply = finalizeRide(AppHarness.TOKEN);
        assertTrue(reply.data.getBool("ok"));
        assertEquals(0, reply.data.getInt("pendingCount"));
        List<String> sent = AppHarness.BACKEND.received("ride-data-usage");
        assertEquals(before + 1, sent.size());
        JSONObject summary = new JSONObject(sent.get(sent.size() - 1));
        // 5000 received plus 1200 sent gives the 6200 total.
        assertEquals(6200, summary.getLong("totalBytes"));
        assertEquals(5000, summary.getLong("rxBytes"));
        assertEquals(12345.5, summary.getDouble("distanceMeters"), 0);
        assertEquals(RideStore.STATUS_SAVED, new RideStore(harness.app).loadSnapshot().rideStatus);
    }

    @Test
    public void aRefusedSummaryStaysPendingUntilASyncSendsIt() throws Exception {
        int before = AppHarness.BACKEND.received("ride-data-usage").size();
        // The backend refuses this token, yet the reply still reports ok, and the summary is kept
        // as one pending upload to retry.
        AppHarness.Reply reply = finalizeRide("expired-token");
        assertTrue(reply.data.getBool("ok"));
        assertEquals(1, reply.data.getInt("pendingCount"));
        // A sync without a token leaves the one summary pending and sends nothing.
        assertEquals(1, harness.call(plugin, "syncDataUsageUploads", json("apiBaseUrl", AppHarness.apiBaseUrl())).data.getInt("pendingCount"));
        assertEquals(before, AppHarness.BACKEND.received("ride-data-usage").size());
        JSObject synced = harness.call(plugin, "syncDataUsageUploads", json("apiBaseUrl", AppHarness.apiBaseUrl(), "authToken", AppHarness.TOKEN)).data;
        assertEquals(0, synced.getInt("pendingCount"));
        assertEquals(before + 1, AppHarness.BACKEND.received("ride-data-usage").size());
    }

    @Test
    public void aSystemRestartKeepsCountingFromTheRideStart() throws Exception {
        // A new ride begins here, after launch ended the first one without finalizing it. 760,000
        // + 340,000 = 1,100,000, which leaves out the earlier 6200, so the count starts again at
        // each ride start. The count also keeps going across the restart in between.
        harness.call(plugin, "start", json("mode", "ride"));
        ShadowUidTrafficStats.rxBytes += 760_000;
        harness.restartServiceBySystem();
        ShadowUidTrafficStats.txBytes += 340_000;
        finalizeRide(AppHarness.TOKEN);
        List<String> sent = AppHarness.BACKEND.received("ride-data-usage");
        assertEquals(1_100_000, new JSONObject(sent.get(sent.size() - 1)).getLong("totalBytes"));
    }

    @Test
    public void discardDropsTheCountAndMarksTheRideDiscarded() throws Exception {
        // A discarded ride can't be finalized afterwards: the reply is not ok and nothing is
        // queued.
        assertTrue(harness.call(plugin, "discardRideDataUsage").data.getBool("ok"));
        assertEquals(RideStore.STATUS_DISCARDED, new RideStore(harness.app).loadSnapshot().rideStatus);
        AppHarness.Reply reply = finalizeRide(AppHarness.TOKEN);
        assertFalse(reply.data.getBool("ok"));
        assertEquals(0, reply.data.getInt("pendingCount"));
    }
}
