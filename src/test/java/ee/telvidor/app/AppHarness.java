/*
 * Boots MainActivity under Robolectric with a test WorkManager that runs work synchronously, and
 * keeps one stub backend in static fields shared by every harness in the JVM. Tests get plugins
 * from the bridge and drive their methods through call, which waits on a mocked MessageHandler for
 * the resolve or reject. After each call it turns the service start intents that Robolectric only
 * records into a ForegroundService controller the harness owns. That controller and startId
 * persist across runServices and restartServiceBySystem, so start ids keep counting across
 * restarts, and close must run after each test to destroy both service and activity.
 */
package ee.telvidor.app;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockingDetails;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import backend.BackendStub;
import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;

import java.nio.file.Files;
import java.time.Duration;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.mockito.invocation.Invocation;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app as a launcher does, calls plugins as the bridge holds them, and plays the
 * host's part for services: Robolectric only records the intents the app sends them.
 */
final class AppHarness {
    static final String TOKEN = "test-token";
    /**
     * Declared before BACKEND because static fields initialise in textual order and startBackend
     * reads this directory.
     */
    static final Path BACKEND_DIR = tempDir();
    /**
     * Created once per JVM and not stopped here, so whatever it records carries over between
     * tests.
     */
    static final BackendStub BACKEND = startBackend();

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final Application app;
    private ServiceController<ForegroundService> service;
    private int startId;

    private static Path tempDir() {
        try {
            return Files.createTempDirectory("backend-stub");
        } catch (Exception err) {
            throw new IllegalStateException(err);
        }
    }

    private static BackendStub startBackend() {
        try {
            BackendStub stub = new BackendStub(0, BACKEND_DIR, Collections.singleton(TOKEN));
            // The system property is set during class initialisation, before any activity is
            // built, so app code that reads mota.remoteTileBaseUrl sees the stub's /tiles path.
            System.setProperty("mota.remoteTileBaseUrl", baseUrl(stub) + "/tiles");
            return stub;
        } catch (Exception err) {
            throw new IllegalStateException(err);
        }
    }

    private static String baseUrl(BackendStub stub) {
        return "http://127.0.0.1:" + stub.port();
    }

    static String apiBaseUrl() {
        return baseUrl(BACKEND);
    }

    /**
     * Permissions and WorkManager are set up before the activity is built, so MainActivity's
     * startup already sees both; the SynchronousExecutor runs work tasks on the calling thread.
     */
    AppHarness(String... grantedPermissions) {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(grantedPermissions);
        WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup() takes the activity through create, start, resume and visible; idle then runs
        // what those steps posted to the main looper.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    @SuppressWarnings("unchecked")
    <T extends Plugin> T plugin(String name) {
        // The cast is unchecked, so asking for a type other than the registered plugin's class
        // fails with ClassCastException at the caller's assignment.
        return (T) activity.getBridge().getPlugin(name).getInstance();
    }

    /** Calls a plugin method and waits for its answer; then runs the service intents it sent. */
    Reply call(Plugin plugin, String method, JSObject data) throws Exception {
        MessageHandler handler = mock(MessageHandler.class);
        // The plugin's own handle id and a fixed callback id shape this like a bridge call, and
        // any resolve or reject lands on the mock.
        PluginCall call = new PluginCall(handler, plugin.getPluginHandle().getId(), "cb-1", method, data);
        // Reflection needs a public method with exactly this name taking one PluginCall; anything
        // the method throws arrives wrapped in InvocationTargetException.
        plugin.getClass().getMethod(method, PluginCall.class).invoke(plugin, call);
        long deadline = System.currentTimeMillis() + 20_000;
        // Work left on other threads or delayed on the main looper gets time, on both clocks.
        while (mockingDetails(handler).getInvocations().isEmpty() && System.currentTimeMillis() < deadline) {
            // Each pass advances the paused main looper's clock by 10 ms, so a task posted with a
            // 100 ms delay runs on the tenth pass.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        // Services run after the answer arrives, or after the deadline, so intents sent while
        // handling the call are carried out before the test inspects state.
        runServices();
        // Only the first recorded invocation counts: argument 1 is the success result and argument
        // 2 the error result, and ok follows which one is set.
        for (Invocation invocation : mockingDetails(handler).getInvocations()) {
            Object success = invocation.getArgument(1);
            Object error = invocation.getArgument(2);
            return new Reply(success != null, new JSObject((success != null ? success : error).toString()));
        }
        // Reached only when the deadline passed with no call on the handler.
        throw new AssertionError("no answer from " + method);
    }

    /** Adds a listener for a plugin event; the events arrive as calls on the returned handler. */
    MessageHandler listen(Plugin plugin, String eventName) {
        MessageHandler handler = mock(MessageHandler.class);
        plugin.addListener(new PluginCall(handler, plugin.getPluginHandle().getId(), "cb-listen", "addListener", json("eventName", eventName)));
        return handler;
    }

    /** The data of each event a listener got, in order. */
    static List<JSObject> events(MessageHandler handler) throws Exception {
        List<JSObject> out = new ArrayList<>();
        for (Invocation invocation : mockingDetails(handler).getInvocations()) {
            Object success = invocation.getArgument(1);
            // Invocations with a null argument 1, the error answers, are left out.
            if (success != null) out.add(new JSObject(success.toString()));
        }
        return out;
    }

    Reply call(Plugin plugin, String method) throws Exception {
        return call(plugin, method, new JSObject());
    }

    /** Runs what the app asked of ForegroundService: each started intent, then a stop. */
    void runServices() {
        Intent started;
        // Drains every start intent recorded so far; the first one creates the controller and
        // later ones reuse it, each with the next startId.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) service = Robolectric.buildService(ForegroundService.class, started).create();
            service.withIntent(started).startCommand(0, ++startId);
            // A stopSelf inside onStartCommand destroys this instance here, so the next intent in
            // the queue builds a fresh one.
            stopIfStoppedBySelf();
        }
        // One recorded stopService is consumed per call, and it destroys the current instance only
        // if one is running.
        if (shadowOf(app).getNextStoppedService() != null && service != null) {
            service.destroy();
            service = null;
        }
        // Runs main-looper work posted by creation, start or destroy.
        idle();
    }

    /** A restart by the system: a new service instance whose onStartCommand gets a null intent. */
    void restartServiceBySystem() {
        // Replaces any controller held without destroying it, while startId keeps counting from
        // earlier starts.
        service = Robolectric.buildService(ForegroundService.class, null).create();
        // Calling onStartCommand itself delivers the null intent explicitly.
        service.get().onStartCommand(null, 0, ++startId);
        stopIfStoppedBySelf();
    }

    /** Stops the service and the activity, so no state outlives the test. */
    void close() {
        if (service != null) service.destroy();
        service = null;
        // The isDestroyed check lets close run after a test already destroyed the activity.
        if (!activity.isDestroyed()) controller.pause().stop().destroy();
    }

    ForegroundService service() {
        // Null when no instance is running, for example after a stopSelf or stopService was
        // processed.
        return service == null ? null : service.get();
    }

    private void stopIfStoppedBySelf() {
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static JSObject json(Object... keyValues) {
        JSObject out = new JSObject();
        // Keys and values alternate: json("a", 1, "b", 2) gives {a:1, b:2}; an odd count fails
        // with ArrayIndexOutOfBoundsException and a non-String key with ClassCastException.
        for (int i = 0; i < keyValues.length; i += 2) out.put((String) keyValues[i], keyValues[i + 1]);
        return out;
    }

    /**
     * One plugin answer: ok is true for a resolve, and data holds the resolved object or the error
     * object.
     */
    static final class Reply {
        final boolean ok;
        final JSObject data;

        Reply(boolean ok, JSObject data) {
            this.ok = ok;
            this.data = data;
        }
    }
}
