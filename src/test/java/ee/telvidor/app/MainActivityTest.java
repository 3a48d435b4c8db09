/*
 * Robolectric smoke test that launches MainActivity through AppHarness and prints what it set up.
 * It checks the bridge's WebView client, a tile request answered from the backend directory, and
 * the script that passes window insets to the page. The helper request builds the minimal
 * WebResourceRequest that the tile check needs.
 */
package ee.telvidor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Also the README's start command: it prints what came up. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private AppHarness harness;

    @Before
    public void launch() {
        harness = new AppHarness();
    }

    @After
    public void close() {
        harness.close();
    }

    @Test
    public void startsWithPluginsTileClientAndInsetsScript() throws Exception {
        MainActivity activity = harness.activity;
        WebView webView = activity.getBridge().getWebView();
        // For each plugin name, prints the class the bridge has bound to it.
        for (String name : new String[] { "ForegroundTracking", "OfflineMaps", "VoiceRoute", "NativeVoice" }) {
            System.out.println("plugin registered: " + name + " -> " + activity.getBridge().getPlugin(name).getInstance().getClass().getName());
        }
        assertTrue(activity.getBridge().getWebViewClient() instanceof OfflineTileWebViewClient);
        System.out.println("WebView client: " + activity.getBridge().getWebViewClient().getClass().getName());

        // The tile is written to the fallback directory first, so the intercepted request for zoom
        // 7, x 71, y 38 finds it.
        Path tile = AppHarness.BACKEND_DIR.resolve("tiles/7/71/38.jpg");
        Files.createDirectories(tile.getParent());
        Files.write(tile, new byte[] { (byte) 0xFF, (byte) 0xD8, 1, 2, 3 });
        // The request path uses the "mota-offline/epkv" prefix, but the answer comes from the
        // fallback file. The header marks it as such, and the body must match the file byte for
        // byte.
        WebResourceResponse response = activity.getBridge().getWebViewClient().shouldInterceptRequest(webView, request("GET", "https://localhost/mota-offline/epkv/7/71/38.jpg"));
        assertEquals(200, response.getStatusCode());
        assertEquals("fallback", response.getResponseHeaders().get("X-Mota-Tile-Source"));
        assertArrayEquals(Files.readAllBytes(tile), response.getData().readAllBytes());
        System.out.println("tile request answered by OfflineTileResolver: " + response.getStatusCode() + " source=fallback");

        // Status bar 63 px, navigation bar 48 px and display cutout 80 px. The expected top comes
        // from the 80 px cutout rather than the 63 px status bar.
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 63, 0, 0))
            .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 48))
            .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(0, 80, 0, 0))
            .build();
        ViewCompat.dispatchApplyWindowInsets(webView, insets);
        // Idling lets the posted insets update run, so the script has been evaluated before it is
        // read.
        AppHarness.idle();
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        System.out.println("insets script pushed: " + script);
        // Values are divided by the display density, which is at least 1. At density 2, for
        // example, top becomes '40px' and bottom '24px'.
        float density = Math.max(1f, activity.getResources().getDisplayMetrics().density);
        assertTrue(script.contains("var top='" + Math.round(80 / density) + "px'"));
        assertTrue(script.contains("var bottom='" + Math.round(48 / density) + "px'"));
        assertTrue(script.contains("root.style.setProperty('--android-safe-top',top)"));
        assertTrue(script.contains("root.style.setProperty('--safe-b',bottom)"));
    }

    /**
     * Only the URL and method change between requests. The stub is never the main frame, a
     * redirect or a gesture, and it has no headers.
     */
    static WebResourceRequest request(String method, String url) {
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return false;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return method;
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }
}
