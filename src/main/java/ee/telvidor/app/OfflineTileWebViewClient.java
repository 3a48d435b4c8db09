package ee.telvidor.app;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.core.util.Consumer;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

/**
 * Capacitor's WebView client with offline tiles: tile requests the resolver answers never reach
 * the bridge's local server, and the page-finished callback runs after Capacitor's own handling.
 */
final class OfflineTileWebViewClient extends BridgeWebViewClient {
    private final OfflineTileResolver resolver;
    private final Consumer<WebView> onPageFinished;

    OfflineTileWebViewClient(Bridge bridge, OfflineTileResolver resolver, Consumer<WebView> onPageFinished) {
        super(bridge);
        this.resolver = resolver;
        this.onPageFinished = onPageFinished;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        WebResourceResponse tile = resolver.maybeIntercept(request);
        return tile != null ? tile : super.shouldInterceptRequest(view, request);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        onPageFinished.accept(view);
    }
}
