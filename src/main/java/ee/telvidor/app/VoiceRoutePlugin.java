/*
 * Lets the web layer put Android audio into communication mode and send call audio to a Bluetooth
 * device, then undo that. The two JS-callable methods `startVoiceRoute` and `stopVoiceRoute` pass
 * a reason to `activateRoute` or `releaseRoute`, which report status, errors included, through the
 * resolved object. From API 31 the route is chosen with a communication device; below that it goes
 * through Bluetooth SCO. The flags `voiceRouteActive`, `scoStartRequested` and `previousAudioMode`
 * carry state from start to stop, so a stop can restore the mode and end SCO that the plugin
 * began. `load` must run first because it sets `audioManager`, and each helper checks that field
 * for null.
 */
package ee.telvidor.app;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Native Bluetooth voice-route helper.
 *
 * Switches Android into communication mode and routes call audio to an
 * available Bluetooth device (communication device on API 31+, SCO below).
 */
@CapacitorPlugin(name = "VoiceRoute")
public class VoiceRoutePlugin extends Plugin {
    /**
     * Log lines under this tag are written as space-separated key=value pairs.
     */
    private static final String TAG = "MOTA_VOICE_ROUTE";
    private AudioManager audioManager;
    /**
     * True from a start until the next release, so a repeated start does not overwrite the saved
     * mode with MODE_IN_COMMUNICATION.
     */
    private boolean voiceRouteActive = false;
    /**
     * Used only below API 31: it stops startBluetoothSco from being called twice and tells
     * releaseRoute whether stopBluetoothSco is needed.
     */
    private boolean scoStartRequested = false;
    private int previousAudioMode = AudioManager.MODE_NORMAL;

    @Override
    public void load() {
        super.load();
        // If the service lookup yields null, later starts report no_audio_manager and stops report
        // success without changing anything.
        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    protected void handleOnDestroy() {
        // Releasing here keeps the device from staying in communication mode after the plugin is
        // destroyed.
        releaseRoute("plugin_destroy");
        super.handleOnDestroy();
    }

    @PluginMethod
    public void startVoiceRoute(PluginCall call) {
        // The reason only labels the log line and the result, and it defaults when the caller
        // omits it.
        String reason = call.getString("reason", "voice_start");
        JSObject result = activateRoute(reason);
        call.resolve(result);
    }

    @PluginMethod
    public void stopVoiceRoute(PluginCall call) {
        String reason = call.getString("reason", "voice_stop");
        JSObject result = releaseRoute(reason);
        call.resolve(result);
    }

    /**
     * Starts with ok=false so an early return reports failure, and repeated calls re-select the
     * device.
     */
    private JSObject activateRoute(String reason) {
        JSObject result = new JSObject();
        result.put("ok", false);
        result.put("reason", reason);
        result.put("sdk", Build.VERSION.SDK_INT);

        if (audioManager == null) {
            Log.w(TAG, "event=start reason=" + reason + " ok=false error=no_audio_manager");
            result.put("error", "no_audio_manager");
            return result;
        }

        try {
            boolean speakerphoneBefore = audioManager.isSpeakerphoneOn();
            // Example: with mode NORMAL, two starts in a row save NORMAL once; the second skips
            // this, so the release restores NORMAL.
            if (!voiceRouteActive) {
                previousAudioMode = audioManager.getMode();
            }
            voiceRouteActive = true;
            // The mode changes and the route counts as active even when no Bluetooth device is
            // found later; then selected stays false.
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

            JSArray devices = describeCommunicationDevices();
            result.put("availableDevices", devices);

            boolean selected = false;
            String selectedDevice = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                AudioDeviceInfo device = findBluetoothCommunicationDevice();
                if (device != null) {
                    audioManager.setSpeakerphoneOn(false);
                    // Here selected is the platform's own success result for the switch, unlike
                    // the branch below API 31.
                    selected = audioManager.setCommunicationDevice(device);
                    audioManager.setSpeakerphoneOn(false);
                    selectedDevice = describeDevice(device);
                }
            } else {
                // Below API 31 any Bluetooth output counts, A2DP included, and selected becomes
                // true once one exists, whether or not SCO has connected.
                AudioDeviceInfo device = findBluetoothOutputDevice();
                if (device != null) {
                    audioManager.setSpeakerphoneOn(false);
                    audioManager.setBluetoothScoOn(true);
                    if (!scoStartRequested) {
                        try {
                            audioManager.startBluetoothSco();
                            scoStartRequested = true;
                        } catch (Exception ex) {
                            Log.w(TAG, "event=start_sco_failed reason=" + reason + " error=" + ex.getClass().getSimpleName());
                        }
                    }
                    audioManager.setSpeakerphoneOn(false);
                    selected = true;
                    selectedDevice = describeDevice(device);
                }
            }

            boolean speakerphoneAfter = audioManager.isSpeakerphoneOn();
            // ok=true means the steps ran without throwing; callers must read selected to learn
            // whether Bluetooth was picked.
            result.put("ok", true);
            result.put("routeActive", true);
            result.put("selected", selected);
            result.put("selectedDevice", selectedDevice);
            result.put("mode", audioManager.getMode());
            result.put("speakerphoneBefore", speakerphoneBefore);
            result.put("speakerphoneAfter", speakerphoneAfter);
            result.put("scoStartRequested", scoStartRequested);
            Log.i(TAG, "event=start reason=" + reason
                + " sdk=" + Build.VERSION.SDK_INT
                + " ok=true selected=" + selected
                + " selectedDevice=" + selectedDevice
                + " mode=" + audioManager.getMode()
                + " speakerphoneBefore=" + speakerphoneBefore
                + " speakerphoneAfter=" + speakerphoneAfter
                + " scoStartRequested=" + scoStartRequested
                + " devices=" + devices);
            return result;
        } catch (SecurityException e) {
            Log.w(TAG, "event=start reason=" + reason + " ok=false error=security_exception");
            result.put("error", "security_exception");
            return result;
        } catch (Exception ex) {
            Log.w(TAG, "event=start reason=" + reason + " ok=false error=" + ex.getClass().getSimpleName());
            result.put("error", ex.getClass().getSimpleName());
            return result;
        }
    }

    /**
     * Starts with ok=true, and with no audio manager it reports success without touching any flag.
     */
    private JSObject releaseRoute(String reason) {
        JSObject result = new JSObject();
        result.put("ok", true);
        result.put("reason", reason);
        result.put("sdk", Build.VERSION.SDK_INT);

        if (audioManager == null) {
            result.put("routeActive", false);
            return result;
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                audioManager.clearCommunicationDevice();
            } else {
                // SCO is stopped only if this plugin asked for it, while SCO routing is switched
                // off in both cases.
                if (scoStartRequested) {
                    audioManager.setBluetoothScoOn(false);
                    audioManager.stopBluetoothSco();
                } else {
                    audioManager.setBluetoothScoOn(false);
                }
            }

            // The mode is restored only if a start changed it, so a stop without a start leaves
            // the current mode alone.
            if (voiceRouteActive) {
                audioManager.setMode(previousAudioMode);
            }
            voiceRouteActive = false;
            scoStartRequested = false;
            result.put("routeActive", false);
            result.put("mode", audioManager.getMode());
            result.put("speakerphoneOn", audioManager.isSpeakerphoneOn());
            result.put("scoStartRequested", scoStartRequested);
            Log.i(TAG, "event=stop reason=" + reason
                + " sdk=" + Build.VERSION.SDK_INT
                + " ok=true mode=" + audioManager.getMode()
                + " speakerphoneOn=" + audioManager.isSpeakerphoneOn()
                + " scoStartRequested=" + scoStartRequested);
            return result;
        } catch (Exception ex) {
            // The flags are reset even on failure, so the next start saves the mode again and
            // retries SCO.
            voiceRouteActive = false;
            scoStartRequested = false;
            Log.w(TAG, "event=stop reason=" + reason + " ok=false error=" + ex.getClass().getSimpleName());
            result.put("ok", false);
            result.put("error", ex.getClass().getSimpleName());
            return result;
        }
    }

    private AudioDeviceInfo findBluetoothCommunicationDevice() {
        // getAvailableCommunicationDevices exists only from API 31, so older versions return null
        // here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || audioManager == null) return null;
        // The first Bluetooth match in the platform's list order wins.
        for (AudioDeviceInfo device : audioManager.getAvailableCommunicationDevices()) {
            if (isBluetoothDevice(device)) return device;
        }
        return null;
    }

    private AudioDeviceInfo findBluetoothOutputDevice() {
        if (audioManager == null) return null;
        for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            if (isBluetoothDevice(device)) return device;
        }
        return null;
    }

    /**
     * Builds a diagnostic list for the result: communication devices on API 31+, all outputs below
     * that, each tagged with its type and direction.
     */
    private JSArray describeCommunicationDevices() {
        JSArray arr = new JSArray();
        if (audioManager == null) return arr;
        AudioDeviceInfo[] devices;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            devices = audioManager.getAvailableCommunicationDevices().toArray(new AudioDeviceInfo[0]);
        } else {
            devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        }
        for (AudioDeviceInfo device : devices) {
            JSObject item = new JSObject();
            item.put("type", deviceTypeName(device.getType()));
            item.put("isSink", device.isSink());
            item.put("isSource", device.isSource());
            item.put("bluetooth", isBluetoothDevice(device));
            arr.put(item);
        }
        return arr;
    }

    /**
     * A2DP and SCO always count as Bluetooth, while the BLE headset type is checked only on API
     * 31+.
     */
    private boolean isBluetoothDevice(AudioDeviceInfo device) {
        if (device == null) return false;
        int type = device.getType();
        return type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
            || type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
            || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && type == AudioDeviceInfo.TYPE_BLE_HEADSET);
    }

    private String describeDevice(AudioDeviceInfo device) {
        if (device == null) return "";
        return deviceTypeName(device.getType());
    }

    /**
     * Types not listed fall back to "TYPE_" plus the number, so a value of 99 yields "TYPE_99".
     */
    private String deviceTypeName(int type) {
        switch (type) {
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
                return "BUILTIN_EARPIECE";
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                return "BUILTIN_SPEAKER";
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                return "WIRED_HEADSET";
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                return "WIRED_HEADPHONES";
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                return "BLUETOOTH_SCO";
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                return "BLUETOOTH_A2DP";
            case AudioDeviceInfo.TYPE_USB_HEADSET:
                return "USB_HEADSET";
            default:
                // BLE_HEADSET sits in the default branch because it is matched only after the API
                // level check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && type == AudioDeviceInfo.TYPE_BLE_HEADSET) {
                    return "BLE_HEADSET";
                }
                return "TYPE_" + type;
        }
    }
}
