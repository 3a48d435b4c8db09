/*
 * Hosts the Capacitor bridge: it registers four plugins, draws the window edge to edge behind
 * transparent system bars, and installs OfflineTileWebViewClient. An insets listener on the
 * WebView records, for each side, the larger of the system-bar and display-cutout insets.
 * pushSystemBarInsetsToWebView converts these to CSS pixels and injects them as CSS variables. The
 * push is repeated on resume, on regaining focus and after each page finish, so a page that loads
 * later still receives the values. Layout and bar diagnostics are logged at the same points.
 */
package ee.telvidor.app;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

import java.util.Locale;

/**
 * Android Capacitor container.
 * - Installs the offline tile WebView client.
 * - Injects Android system bar insets into the WebView CSS variables used by the app.
 */
public class MainActivity extends BridgeActivity {
  private static final String TAG_INSETS = "MOTA_INSETS";
  private static final String TAG_LAYOUT = "MOTA_LAYOUT";
  private static final String TAG_BARS = "MOTA_BARS";
  /**
   * Created in onCreate, shared with the WebView client, and closed in onDestroy.
   */
  private OfflineTileResolver offlineTileResolver;

  /**
   * Raw physical-pixel insets written by the insets listener and read by every push; they stay 0
   * until the first insets dispatch, so earlier pushes send 0px.
   */
  private int androidSafeTop = 0;
  private int androidSafeRight = 0;
  private int androidSafeBottom = 0;
  private int androidSafeLeft = 0;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins are registered before super.onCreate, where the bridge is created, so they are part
    // of it.
    registerPlugin(ForegroundPlugin.class);
    registerPlugin(OfflineMapsPlugin.class);
    registerPlugin(VoiceRoutePlugin.class);
    registerPlugin(NativeVoicePlugin.class);
    // The theme must be set before super.onCreate creates the views.
    setTheme(R.style.AppTheme_NoActionBar);
    super.onCreate(savedInstanceState);
    // With decor fitting off, content draws under the status and navigation bars, which is why the
    // page needs the injected inset values.
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    styleSystemBars();
    offlineTileResolver = new OfflineTileResolver(getApplicationContext());
    // Without a bridge, neither the WebView client nor the insets listener is installed.
    if (getBridge() == null) return;
    WebView webView = getBridge().getWebView();
    getBridge().setWebViewClient(new OfflineTileWebViewClient(getBridge(), offlineTileResolver, this::handlePageFinished));

    if (webView != null) {
      // Takes the per-side maximum; for example, a status bar top of 63 and a cutout top of 80
      // store 80. Returning CONSUMED stops the insets from being dispatched further down the view
      // tree.
      ViewCompat.setOnApplyWindowInsetsListener(webView, (view, insets) -> {
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        Insets cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
        androidSafeTop = Math.max(systemBars.top, cutout.top);
        androidSafeRight = Math.max(systemBars.right, cutout.right);
        androidSafeBottom = Math.max(systemBars.bottom, cutout.bottom);
        androidSafeLeft = Math.max(systemBars.left, cutout.left);
        pushSystemBarInsetsToWebView(webView);
        logWindowInsetDiagnostics("apply", systemBars, cutout);
        return WindowInsetsCompat.CONSUMED;
      });
      // Asks for a fresh dispatch so the newly attached listener fires even if insets were already
      // dispatched before it was set.
      requestApplyInsets(webView);
      logNativeLayoutDiagnostics("onCreate_initial");
      webView.postDelayed(() -> logNativeLayoutDiagnostics("onCreate_settled_500ms"), 500);
    }
  }

  private void styleSystemBars() {
    getWindow().setStatusBarColor(Color.TRANSPARENT);
    getWindow().setNavigationBarColor(Color.TRANSPARENT);
    // The contrast-enforcement setters exist from API 29, so they are guarded by a Q check.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      getWindow().setStatusBarContrastEnforced(false);
      getWindow().setNavigationBarContrastEnforced(false);
    }
    WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
    if (controller != null) {
      // Light bar appearance means dark status and navigation icons over the transparent bars.
      controller.setAppearanceLightStatusBars(true);
      controller.setAppearanceLightNavigationBars(true);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    OfflineTileResolver.invalidateRegistry("app_resume");
    WebView webView = getBridge() != null ? getBridge().getWebView() : null;
    requestApplyInsets(webView);
    pushSystemBarInsetsToWebView(webView);
    logNativeLayoutDiagnostics("onResume");
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (!hasFocus) return;
    WebView webView = getBridge() != null ? getBridge().getWebView() : null;
    requestApplyInsets(webView);
    pushSystemBarInsetsToWebView(webView);
    logNativeLayoutDiagnostics("windowFocusChanged_true");
  }

  @Override
  public void onDestroy() {
    if (offlineTileResolver != null) offlineTileResolver.close();
    super.onDestroy();
  }

  /**
   * Posting runs the request on the UI thread after the current message; a null WebView makes this
   * a no-op.
   */
  private void requestApplyInsets(WebView webView) {
    if (webView == null) return;
    webView.post(() -> ViewCompat.requestApplyInsets(webView));
  }

  /**
   * Callback given to OfflineTileWebViewClient. It pushes the insets at once and again after 50,
   * 250 and 1000 ms so that values are in place while the newly loaded page sets itself up.
   */
  private void handlePageFinished(WebView webView) {
    if (webView == null) return;
    requestApplyInsets(webView);
    pushSystemBarInsetsToWebView(webView);
    webView.postDelayed(() -> pushSystemBarInsetsToWebView(webView), 50);
    webView.postDelayed(() -> pushSystemBarInsetsToWebView(webView), 250);
    webView.postDelayed(() -> pushSystemBarInsetsToWebView(webView), 1000);
  }

  private void pushSystemBarInsetsToWebView() {
    if (getBridge() == null || getBridge().getWebView() == null) return;
    pushSystemBarInsetsToWebView(getBridge().getWebView());
  }

  private void pushSystemBarInsetsToWebView(WebView webView) {
    if (webView == null) return;
    // The density floor of 1 keeps the division in cssPx from scaling values up on low-density
    // reports.
    float density = Math.max(1f, webView.getResources().getDisplayMetrics().density);
    String top = cssPx(androidSafeTop, density);
    String right = cssPx(androidSafeRight, density);
    String bottom = cssPx(androidSafeBottom, density);
    String left = cssPx(androidSafeLeft, density);

    // The script sets both the --android-safe-* and the --safe-* variable names plus
    // window.__motaAndroidInsets. apply is re-run via requestAnimationFrame and timeouts of 0 and
    // 100 ms, and via DOMContentLoaded if the root element is not ready yet.
    String js =
      "(function(){" +
      "var top='" + top + "';var right='" + right + "';var bottom='" + bottom + "';var left='" + left + "';" +
      "function apply(){" +
      "var root=document.documentElement;" +
      "if(!root||!root.style)return false;" +
      "root.style.setProperty('--android-safe-top',top);" +
      "root.style.setProperty('--android-safe-right',right);" +
      "root.style.setProperty('--android-safe-bottom',bottom);" +
      "root.style.setProperty('--android-safe-left',left);" +
      "root.style.setProperty('--safe-t',top);" +
      "root.style.setProperty('--safe-r',right);" +
      "root.style.setProperty('--safe-b',bottom);" +
      "root.style.setProperty('--safe-l',left);" +
      "window.__motaAndroidInsets={top:top,right:right,bottom:bottom,left:left,safeTop:top,safeRight:right,safeBottom:bottom,safeLeft:left,density:" + density + "};" +
      "return true;" +
      "}" +
      "if(!apply()){document.addEventListener('DOMContentLoaded',apply,{once:true});}" +
      "window.requestAnimationFrame(apply);" +
      "setTimeout(apply,0);" +
      "setTimeout(apply,100);" +
      "})();";
    webView.post(() -> webView.evaluateJavascript(js, null));
  }

  /**
   * Converts physical pixels to CSS pixels, rounding to a whole number when within 0.05 of one. At
   * density 2.625, 63 gives 24.0, shown as "24px", while 100 gives 38.095, shown as "38.10px".
   */
  private String cssPx(int rawPx, float density) {
    float cssPx = rawPx / density;
    if (Math.abs(cssPx - Math.round(cssPx)) < 0.05f) return Math.round(cssPx) + "px";
    return String.format(Locale.US, "%.2fpx", cssPx);
  }

  private void logWindowInsetDiagnostics(String reason, Insets systemBars, Insets cutout) {
    Log.d(TAG_INSETS,
      "reason=" + reason +
      " systemBars={top=" + systemBars.top + ",right=" + systemBars.right + ",bottom=" + systemBars.bottom + ",left=" + systemBars.left + "}" +
      " cutout={top=" + cutout.top + ",right=" + cutout.right + ",bottom=" + cutout.bottom + ",left=" + cutout.left + "}" +
      " appliedSafe={top=" + androidSafeTop + ",right=" + androidSafeRight + ",bottom=" + androidSafeBottom + ",left=" + androidSafeLeft + "}");
    logNativeLayoutDiagnostics("insets_" + reason);
  }

  /**
   * Views are captured now, but logging is posted so the sizes are read after pending layout work
   * on the UI thread.
   */
  private void logNativeLayoutDiagnostics(String reason) {
    if (getBridge() == null || getBridge().getWebView() == null) return;
    WebView webView = getBridge().getWebView();
    View decorView = getWindow().getDecorView();
    View contentView = findViewById(android.R.id.content);
    webView.post(() -> {
      Log.d(TAG_LAYOUT,
        "reason=" + reason +
        " decor=" + describeViewMetrics(decorView) +
        " content=" + describeViewMetrics(contentView) +
        " webView=" + describeViewMetrics(webView));
      Log.d(TAG_BARS,
        "reason=" + reason +
        " statusBarColor=" + formatColor(getWindow().getStatusBarColor()) +
        " navigationBarColor=" + formatColor(getWindow().getNavigationBarColor()) +
        " decorBackground=" + describeBackground(decorView) +
        " contentBackground=" + describeBackground(contentView) +
        " webViewBackground=" + describeBackground(webView));
    });
  }

  private String describeViewMetrics(View view) {
    if (view == null) return "null";
    return "{x=" + Math.round(view.getX()) +
      ",y=" + Math.round(view.getY()) +
      ",width=" + view.getWidth() +
      ",height=" + view.getHeight() +
      ",left=" + view.getLeft() +
      ",top=" + view.getTop() +
      ",right=" + view.getRight() +
      ",bottom=" + view.getBottom() + "}";
  }

  private String describeBackground(View view) {
    if (view == null) return "null";
    Drawable bg = view.getBackground();
    return bg == null ? "none" : bg.getClass().getName();
  }

  /**
   * Prints ARGB as eight uppercase hex digits; Color.TRANSPARENT prints as #00000000.
   */
  private String formatColor(int color) {
    return String.format(Locale.US, "#%08X", color);
  }
}
