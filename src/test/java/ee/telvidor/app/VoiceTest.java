/*
 * These Robolectric tests cover the "VoiceRoute" and "NativeVoice" plugins, called through
 * AppHarness. They check each reply and the AudioManager state that the plugins leave behind. Each
 * test builds its own harness because the tests need different granted permissions: NativeVoice
 * joins only with RECORD_AUDIO, and VoiceRoute needs none. VoiceRoute selects a communication
 * device, switches to MODE_IN_COMMUNICATION and restores MODE_NORMAL on stop. NativeVoice joins a
 * room, moves through the lifecycle states connected and idle, and restores MODE_NORMAL when it
 * leaves or when the app closes.
 */
package ee.telvidor.app;

import static ee.telvidor.app.AppHarness.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;

import com.getcapacitor.JSObject;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    private AppHarness harness;

    @After
    public void close() {
        harness.close();
    }

    /**
     * The mode and the communication device are read back from the app context's AudioManager,
     * which the plugins change.
     */
    private AudioManager audio() {
        return (AudioManager) harness.app.getSystemService(Context.AUDIO_SERVICE);
    }

    @Test
    public void routesVoiceToABluetoothDeviceAndRestoresTheMode() throws Exception {
        harness = new AppHarness();
        VoiceRoutePlugin plugin = harness.plugin("VoiceRoute");
        AudioDeviceInfo earpiece = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build();
        AudioDeviceInfo headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build();

        // No communication devices are available yet, so the call still succeeds but reports that
        // nothing was selected.
        JSObject none = harness.call(plugin, "startVoiceRoute", new JSObject()).data;
        assertTrue(none.getBool("ok"));
        assertFalse(none.getBool("selected"));

        // With both an earpiece and a Bluetooth SCO device available, the plugin is expected to
        // pick the SCO headset and name its type.
        shadowOf(audio()).setAvailableCommunicationDevices(Arrays.asList(earpiece, headset));
        JSObject started = harness.call(plugin, "startVoiceRoute", new JSObject()).data;
        assertTrue(started.getBool("selected"));
        assertEquals("BLUETOOTH_SCO", started.getString("selectedDevice"));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio().getMode());
        assertEquals(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, audio().getCommunicationDevice().getType());

        // Stopping reports that the route is no longer active, puts the mode back to normal and
        // clears the communication device.
        JSObject stopped = harness.call(plugin, "stopVoiceRoute", new JSObject()).data;
        assertFalse(stopped.getBool("routeActive"));
        assertEquals(AudioManager.MODE_NORMAL, audio().getMode());
        assertNull(audio().getCommunicationDevice());
    }

    @Test
    public void joinsMutesAndLeavesAVoiceRoom() throws Exception {
        // RECORD_AUDIO is granted here; joinNeedsTheMicrophonePermission covers the case without
        // it.
        harness = new AppHarness(Manifest.permission.RECORD_AUDIO);
        NativeVoicePlugin plugin = harness.plugin("NativeVoice");
        assertTrue(harness.call(plugin, "isAvailable").data.getBool("available"));

        AppHarness.Reply joined = harness.call(plugin, "joinVoice", json("url", "wss://voice.example.test", "token", "room-token", "roomName", "ride-1"));
        assertTrue(joined.ok);
        assertEquals("connected", joined.data.getString("state"));
        assertEquals("ride-1", joined.data.getString("roomName"));
        // The count is 1, which is just the local participant.
        assertEquals(1, joined.data.getInt("participantCount"));
        assertTrue(joined.data.getBool("micEnabled"));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio().getMode());

        // A second join while connected is refused with native_voice_busy, even though it names a
        // different room.
        AppHarness.Reply busy = harness.call(plugin, "joinVoice", json("url", "wss://voice.example.test", "token", "room-token", "roomName", "ride-2"));
        assertEquals("native_voice_busy", busy.data.getString("message"));

        // Muting turns the mic off and reports both flags. getVoiceState then shows the room still
        // connected and muted.
        JSObject muted = harness.call(plugin, "setMuted", json("muted", true)).data;
        assertTrue(muted.getBool("muted"));
        assertFalse(muted.getBool("micEnabled"));
        JSObject state = harness.call(plugin, "getVoiceState").data;
        assertEquals("connected", state.getString("lifecycleState"));
        assertTrue(state.getBool("muted"));

        JSObject left = harness.call(plugin, "leaveVoice").data;
        assertEquals("disconnected", left.getString("state"));
        assertEquals(AudioManager.MODE_NORMAL, audio().getMode());
        assertEquals("idle", harness.call(plugin, "getVoiceState").data.getString("lifecycleState"));

        // A join without a token is refused with missing_url_or_token.
        assertEquals("missing_url_or_token", harness.call(plugin, "joinVoice", json("url", "wss://voice.example.test", "roomName", "ride-1")).data.getString("message"));
        assertTrue(harness.call(plugin, "openSettings").data.getBool("opened"));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(harness.activity).getNextStartedActivity().getAction());

        // Closing the app mid-session still leaves the room and restores the audio mode.
        assertTrue(harness.call(plugin, "joinVoice", json("url", "wss://voice.example.test", "token", "room-token", "roomName", "ride-1")).ok);
        // The harness is closed while still in the room. The mode check needs the main looper to
        // run cleanup posted within the next 400 ms first.
        harness.close();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(AudioManager.MODE_NORMAL, audio().getMode());
    }

    @Test
    public void joinNeedsTheMicrophonePermission() throws Exception {
        // No permissions are granted, so the join must fail before any room is entered.
        harness = new AppHarness();
        NativeVoicePlugin plugin = harness.plugin("NativeVoice");
        AppHarness.Reply join = harness.call(plugin, "joinVoice", json("url", "wss://voice.example.test", "token", "room-token", "roomName", "ride-1"));
        assertFalse(join.ok);
        assertEquals("microphone_permission_required", join.data.getString("message"));
        // A refused join leaves the lifecycle state at idle.
        assertEquals("idle", harness.call(plugin, "getVoiceState").data.getString("lifecycleState"));
    }
}
