/*
 * Bridges a web layer to native Android ride tracking and voice features through a Capacitor
 * plugin registered as ForegroundTracking. One part watches telephony call state and audio mode
 * through system callbacks and a once-a-second poll. It debounces those readings into an
 * interrupted, active or idle voice state kept in plugin fields, with timers on a main-looper
 * Handler, and pushes that state as voiceAudioStateChanged events. The other methods read
 * permissions and ForegroundService status, start or stop that service through intents, and move
 * ride exports, completed rides, upload jobs and diagnostics between JavaScript objects and store
 * classes. syncForegroundState, start and stop each set the voice session flag before
 * applyForegroundState decides whether the service runs.
 */
package ee.telvidor.app;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The permissions entry ties the alias "notifications" to POST_NOTIFICATIONS, so start can request
 * it by alias and Capacitor routes the outcome to notificationPermissionCallback.
 */
@CapacitorPlugin(
    name = "ForegroundTracking",
    permissions = {
        @Permission(alias = ForegroundPlugin.NOTIFICATION_PERMISSION_ALIAS, strings = { Manifest.permission.POST_NOTIFICATIONS })
    }
)
public class ForegroundPlugin extends Plugin {
    private static final String TAG = "ForegroundPlugin";
    static final String NOTIFICATION_PERMISSION_ALIAS = "notifications";
    // Tag for voice logs. logVoiceDebug writes under it only for a few events, and
    // syncLiveTrackingContext also logs auth-context clears under it.
    private static final String VOICE_DEBUG_TAG = "MOTA_VOICE_DEBUG";
    // Interval between polling ticks. Each tick re-evaluates the voice state even when no callback
    // fired.
    private static final long VOICE_AUDIO_STATE_POLL_MS = 1000L;
    // Delay before an interruption is applied. A ring first seen at time t is emitted at t+150 ms,
    // and only if the signal still reads interrupted then.
    private static final long VOICE_AUDIO_INTERRUPT_STABILIZE_MS = 150L;
    // Delay before a cleared interruption is applied. It is longer than the 1000 ms poll interval
    // and so spans at least one poll tick, which is why evaluateVoiceAudioState keeps a matching
    // pending timer rather than restarting it.
    private static final long VOICE_AUDIO_CLEAR_STABILIZE_MS = 1800L;

    // Immutable result of one reading of call state and audio mode: whether it counts as an
    // interruption, plus a reason. readVoiceAudioSignal builds it with "phone_ringing",
    // "phone_call_active" or "idle".
    private static final class VoiceAudioSignal {
        final boolean interrupted;
        final String reason;

        VoiceAudioSignal(boolean interrupted, String reason) {
            this.interrupted = interrupted;
            this.reason = reason;
        }
    }

    // Every debounce and polling runnable is posted here, so they run on the main thread one after
    // another.
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AudioManager audioManager;
    private TelephonyManager telephonyManager;
    // Only one of these two observers gets set by registerVoiceAudioObservers, depending on the
    // Android version: TelephonyCallback from Android 12, PhoneStateListener before it.
    private TelephonyCallback telephonyCallback;
    private PhoneStateListener phoneStateListener;
    // Set only on Android 12 and later, where the audio mode listener API exists.
    private AudioManager.OnModeChangedListener audioModeChangedListener;
    // The self-rescheduling polling task, kept so stopVoiceAudioPolling can remove it.
    private Runnable voiceAudioStatePoller;
    // The debounced update that is scheduled or was just built; null when none is pending.
    private Runnable pendingVoiceAudioStateRunnable;

    // Changed only through updateVoiceSessionActive. While it is false, new interruptions are
    // ignored unless one is already active.
    private boolean voiceSessionActive = false;
    // Together with interruptionReason, this holds the last applied state that listeners see. The
    // pending runnable compares fresh readings against these fields to decide whether anything
    // changed.
    private boolean interruptionActive = false;
    private String interruptionReason = "idle";
    // Incremented on every cancelPendingVoiceAudioStateUpdate call. A scheduled runnable compares
    // the value it captured against this one to detect that it was superseded.
    private int voiceAudioStateRevision = 0;
    private boolean voiceAudioObserversRegistered = false;
    // Target of the pending delayed update (interrupted flag, reason and delay), used to recognise
    // a repeat of the same transition. Reset to null and -1 when no delayed update is pending.
    private Boolean pendingVoiceAudioInterruptedTarget = null;
    private String pendingVoiceAudioReasonTarget = null;
    private long pendingVoiceAudioDelayMs = -1L;

    // Order matters here. The managers must be fetched before observers register and polling reads
    // them, and the final forced evaluation sends the initial state to listeners even when nothing
    // changed.
    @Override
    public void load() {
        super.load();
        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        registerVoiceAudioObservers();
        startVoiceAudioPolling();
        evaluateVoiceAudioState("plugin_load", true);
    }

    // Stops the poller first, so no tick re-reads the managers while the observers are being
    // removed.
    @Override
    protected void handleOnDestroy() {
        stopVoiceAudioPolling();
        unregisterVoiceAudioObservers();
        super.handleOnDestroy();
    }

    // Maps a TelephonyManager call state to a log label. Any value other than ringing or off-hook,
    // including unknown ones, prints as IDLE.
    private String callStateToName(int callState) {
        if (callState == TelephonyManager.CALL_STATE_RINGING) return "RINGING";
        if (callState == TelephonyManager.CALL_STATE_OFFHOOK) return "OFFHOOK";
        return "IDLE";
    }

    // Log label for an AudioManager mode. Unlisted modes print with their number, so the -1 used
    // when there is no AudioManager prints as MODE_-1.
    private String audioModeToName(int mode) {
        if (mode == AudioManager.MODE_RINGTONE) return "MODE_RINGTONE";
        if (mode == AudioManager.MODE_IN_CALL) return "MODE_IN_CALL";
        if (mode == AudioManager.MODE_IN_COMMUNICATION) return "MODE_IN_COMMUNICATION";
        if (mode == AudioManager.MODE_NORMAL) return "MODE_NORMAL";
        return "MODE_" + mode;
    }

    // Builds the one-line state string appended to voice log events. It recomputes what
    // evaluateVoiceAudioState would decide right now: shouldPauseVoice is the interruption that
    // would be applied, and shouldAllowResume is true only when interruption is relevant and the
    // signal is clear. Both are false when neither a voice session nor an interruption is active.
    // Call state and audio mode are read again here, so they can differ from values a caller just
    // logged.
    private String getVoiceAudioSnapshot() {
        int callState = getSafeCallState();
        int audioMode = audioManager != null ? audioManager.getMode() : -1;
        VoiceAudioSignal signal = readVoiceAudioSignal();
        boolean interruptionRelevant = voiceSessionActive || interruptionActive;
        boolean computedInterrupted = interruptionRelevant && signal.interrupted;
        boolean shouldAllowResume = interruptionRelevant && !signal.interrupted;

        return "voiceSessionActive=" + voiceSessionActive
            + " interruptionActive=" + interruptionActive
            + " interruptionReason=" + interruptionReason
            + " rawCallState=" + callStateToName(callState)
            + " rawAudioMode=" + audioModeToName(audioMode)
            + " signalInterrupted=" + signal.interrupted
            + " signalReason=" + signal.reason
            + " shouldPauseVoice=" + computedInterrupted
            + " shouldAllowResume=" + shouldAllowResume
            + " observersRegistered=" + voiceAudioObserversRegistered
            + " revision=" + voiceAudioStateRevision;
    }

    // Filters by event name: only the five listed events reach logcat at info level, and every
    // other event is dropped. Callers still build the details string first, so each call reads
    // call state and audio mode even when nothing is logged.
    private void logVoiceDebug(String event, String details) {
        if (
            "state_emit".equals(event)
                || "voice_session_active_idle_suppressed".equals(event)
                || "voice_session_active_emit_interrupted".equals(event)
                || "observer_register_security_exception".equals(event)
                || "observer_unregister_security_exception".equals(event)
        ) {
            Log.i(VOICE_DEBUG_TAG, "event=" + event + " " + details);
        }
    }

    // Turns a raw JSON value into an id string or null. Null, blank text and any casing of the
    // word null give null; numbers become their text, so 42 gives "42" and " abc " gives "abc".
    private String normalizeLiveContextIdValue(Object rawValue) {
        if (rawValue == null) return null;
        String normalized = String.valueOf(rawValue).trim();
        return normalized.isEmpty() || "null".equalsIgnoreCase(normalized) ? null : normalized;
    }

    // Reads a long from a JSON value that may be a number or a string. Numbers are truncated by
    // longValue, so 12.9 gives 12. Strings are trimmed and parsed, so " 15 " gives 15. Null,
    // blank, "null" and unparsable text such as "1.5" or "abc" give the fallback.
    private long normalizeLongValue(Object rawValue, long fallback) {
        if (rawValue == null) return fallback;
        if (rawValue instanceof Number) {
            return ((Number) rawValue).longValue();
        }
        try {
            String text = String.valueOf(rawValue).trim();
            if (text.isEmpty() || "null".equalsIgnoreCase(text)) {
                return fallback;
            }
            return Long.parseLong(text);
        } catch (Exception ex) {
            return fallback;
        }
    }

    // Subscribes to audio mode and call state changes on the main executor, so
    // evaluateVoiceAudioState runs as soon as either changes. The registered flag is set before
    // any registration is attempted, so a second call is a no-op even if the telephony
    // registration threw earlier.
    private void registerVoiceAudioObservers() {
        if (voiceAudioObserversRegistered) {
            logVoiceDebug("observer_register_skip", "reason=already_registered snapshot=" + getVoiceAudioSnapshot());
            return;
        }
        voiceAudioObserversRegistered = true;
        logVoiceDebug("observer_register_start", "snapshot=" + getVoiceAudioSnapshot());

        // The mode listener API exists only from Android 12 (S). On older versions, mode changes
        // are seen only through the call state observer and polling.
        if (audioManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            audioModeChangedListener = mode -> {
                logVoiceDebug("audio_mode_callback", "source=AudioManager.OnModeChangedListener rawAudioMode=" + audioModeToName(mode) + " snapshot=" + getVoiceAudioSnapshot());
                evaluateVoiceAudioState("audio_mode_callback", false);
            };
            Executor executor = ContextCompat.getMainExecutor(getContext());
            audioManager.addOnModeChangedListener(executor, audioModeChangedListener);
            logVoiceDebug("observer_register_audio_mode", "sdk=" + Build.VERSION.SDK_INT + " snapshot=" + getVoiceAudioSnapshot());
        }

        // Without a TelephonyManager, calls are detected only by the audio mode listener, if one
        // was added, and by polling.
        if (telephonyManager == null) {
            logVoiceDebug("observer_register_no_telephony", "snapshot=" + getVoiceAudioSnapshot());
            return;
        }
        try {
            // From Android 12, call state arrives through TelephonyCallback; older versions use
            // PhoneStateListener with LISTEN_CALL_STATE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                telephonyCallback = new CallStateCallback();
                Executor executor = ContextCompat.getMainExecutor(getContext());
                telephonyManager.registerTelephonyCallback(executor, telephonyCallback);
                logVoiceDebug("observer_register_telephony_callback", "sdk=" + Build.VERSION.SDK_INT + " snapshot=" + getVoiceAudioSnapshot());
            } else {
                phoneStateListener = new PhoneStateListener() {
                    @Override
                    public void onCallStateChanged(int state, String phoneNumber) {
                        logVoiceDebug("phone_state_listener", "source=PhoneStateListener rawCallState=" + callStateToName(state) + " snapshot=" + getVoiceAudioSnapshot());
                        evaluateVoiceAudioState("phone_state_listener", false);
                    }
                };
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                logVoiceDebug("observer_register_phone_state_listener", "sdk=" + Build.VERSION.SDK_INT + " snapshot=" + getVoiceAudioSnapshot());
            }
        } catch (SecurityException ignored) {
            logVoiceDebug("observer_register_security_exception", "snapshot=" + getVoiceAudioSnapshot());
        }
    }

    // Reverses registerVoiceAudioObservers and clears the listener fields so a later registration
    // starts fresh. The registered flag is cleared first, so registration is allowed again
    // afterwards.
    private void unregisterVoiceAudioObservers() {
        logVoiceDebug("observer_unregister_start", "snapshot=" + getVoiceAudioSnapshot());
        voiceAudioObserversRegistered = false;
        if (audioManager != null && audioModeChangedListener != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            audioManager.removeOnModeChangedListener(audioModeChangedListener);
            logVoiceDebug("observer_unregister_audio_mode", "snapshot=" + getVoiceAudioSnapshot());
        }
        audioModeChangedListener = null;

        // No TelephonyManager means no call observer was registered, so the fields are only
        // cleared.
        if (telephonyManager == null) {
            phoneStateListener = null;
            telephonyCallback = null;
            return;
        }
        try {
            // On Android 12 and later with no telephonyCallback, control falls through to the
            // PhoneStateListener branch, which does nothing when that field is null too.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && telephonyCallback != null) {
                telephonyManager.unregisterTelephonyCallback(telephonyCallback);
                logVoiceDebug("observer_unregister_telephony_callback", "snapshot=" + getVoiceAudioSnapshot());
            } else if (phoneStateListener != null) {
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
                logVoiceDebug("observer_unregister_phone_state_listener", "snapshot=" + getVoiceAudioSnapshot());
            }
        } catch (SecurityException ignored) {
            logVoiceDebug("observer_unregister_security_exception", "snapshot=" + getVoiceAudioSnapshot());
        }
        telephonyCallback = null;
        phoneStateListener = null;
    }

    // Stops any earlier poller first, so at most one polling chain runs. The first tick is posted
    // immediately, and each tick re-posts itself until stopVoiceAudioPolling removes it.
    private void startVoiceAudioPolling() {
        stopVoiceAudioPolling();
        logVoiceDebug("polling_start", "intervalMs=" + VOICE_AUDIO_STATE_POLL_MS + " snapshot=" + getVoiceAudioSnapshot());
        voiceAudioStatePoller = new Runnable() {
            @Override
            public void run() {
                logVoiceDebug("polling_tick", "snapshot=" + getVoiceAudioSnapshot());
                evaluateVoiceAudioState("polling_tick", false);
                // The repost comes after the evaluation, so the 1000 ms interval is measured from
                // the end of each tick's work.
                mainHandler.postDelayed(this, VOICE_AUDIO_STATE_POLL_MS);
            }
        };
        mainHandler.post(voiceAudioStatePoller);
    }

    // removeCallbacks drops the next queued tick. Nulling the field makes a repeat call a no-op.
    private void stopVoiceAudioPolling() {
        if (voiceAudioStatePoller != null) {
            mainHandler.removeCallbacks(voiceAudioStatePoller);
            voiceAudioStatePoller = null;
            logVoiceDebug("polling_stop", "snapshot=" + getVoiceAudioSnapshot());
        }
    }

    // Removes the scheduled debounced update and clears its target fields. The revision is
    // incremented even when nothing was pending, so any runnable built before this call counts as
    // stale if it still runs.
    private void cancelPendingVoiceAudioStateUpdate() {
        if (pendingVoiceAudioStateRunnable != null) {
            mainHandler.removeCallbacks(pendingVoiceAudioStateRunnable);
            pendingVoiceAudioStateRunnable = null;
            pendingVoiceAudioInterruptedTarget = null;
            pendingVoiceAudioReasonTarget = null;
            pendingVoiceAudioDelayMs = -1L;
            logVoiceDebug("state_update_cancel", "snapshot=" + getVoiceAudioSnapshot());
        }
        voiceAudioStateRevision += 1;
    }

    // Reads the call state without letting a SecurityException escape. A missing TelephonyManager
    // or a refused read both report CALL_STATE_IDLE, which leaves the audio mode as the only call
    // signal.
    private int getSafeCallState() {
        if (telephonyManager == null) return TelephonyManager.CALL_STATE_IDLE;
        try {
            return telephonyManager.getCallState();
        } catch (SecurityException ignored) {
            return TelephonyManager.CALL_STATE_IDLE;
        }
    }

    // Derives the interruption signal, checking call state before audio mode, so ringing or
    // off-hook wins even if the mode is normal. From the mode, only MODE_RINGTONE and MODE_IN_CALL
    // count; MODE_IN_COMMUNICATION and every other mode read as idle. Example: call state IDLE
    // with mode MODE_IN_CALL gives interrupted with reason "phone_call_active".
    private VoiceAudioSignal readVoiceAudioSignal() {
        int callState = getSafeCallState();
        if (callState == TelephonyManager.CALL_STATE_RINGING) {
            return new VoiceAudioSignal(true, "phone_ringing");
        }
        if (callState == TelephonyManager.CALL_STATE_OFFHOOK) {
            return new VoiceAudioSignal(true, "phone_call_active");
        }
        if (audioManager == null) {
            return new VoiceAudioSignal(false, "idle");
        }
        int mode = audioManager.getMode();
        if (mode == AudioManager.MODE_RINGTONE) {
            return new VoiceAudioSignal(true, "phone_ringing");
        }
        if (mode == AudioManager.MODE_IN_CALL) {
            return new VoiceAudioSignal(true, "phone_call_active");
        }
        return new VoiceAudioSignal(false, "idle");
    }

    // Payload for getVoiceAudioState and voiceAudioStateChanged events. phase gives interrupted
    // precedence over active, so a ringing phone during a voice session reports "interrupted".
    // audioMode and callState are read live and may be newer than the debounced interrupted flag.
    // available is fixed at true and exclusiveAudioFocus at false.
    private JSObject buildVoiceAudioStatePayload() {
        String phase = interruptionActive
            ? "interrupted"
            : (voiceSessionActive ? "active" : "idle");
        JSObject data = new JSObject();
        data.put("available", true);
        data.put("voiceSessionActive", voiceSessionActive);
        data.put("interrupted", interruptionActive);
        data.put("reason", interruptionReason);
        data.put("phase", phase);
        data.put("audioMode", audioManager != null ? audioManager.getMode() : -1);
        data.put("callState", getSafeCallState());
        data.put("exclusiveAudioFocus", false);
        return data;
    }

    // Call state observer for Android 12 and later. It is registered with the main executor, so
    // its evaluation runs on the same thread as the debounce runnables.
    private final class CallStateCallback extends TelephonyCallback implements TelephonyCallback.CallStateListener {
        @Override
        public void onCallStateChanged(int state) {
            logVoiceDebug("telephony_callback", "source=TelephonyCallback rawCallState=" + callStateToName(state) + " snapshot=" + getVoiceAudioSnapshot());
            evaluateVoiceAudioState("telephony_callback", false);
        }
    }

    // Core debounce step, called by the observers, the poller, load and session updates. It
    // computes a target state from the current signal: a change toward interrupted waits 150 ms, a
    // change back to idle waits 1800 ms, and a reason change within the same state runs at once.
    // When the delayed runnable fires, it reads the signal again and applies that reading, not the
    // scheduled target. It emits only if the state changed or forceNotify was set; forceNotify
    // also skips both short-circuit checks below.
    private void evaluateVoiceAudioState(String source, boolean forceNotify) {
        VoiceAudioSignal signal = readVoiceAudioSignal();
        // Interruptions matter only while a voice session runs or one is already active. With
        // neither, nextInterrupted is false even during a call, so a call with no voice session
        // never marks the state interrupted.
        boolean interruptionRelevant = voiceSessionActive || interruptionActive;
        boolean nextInterrupted = interruptionRelevant && signal.interrupted;
        String nextReason = nextInterrupted ? signal.reason : "idle";
        // Debounce transitions: react quickly to an interruption, wait longer before clearing it.
        long delayMs = nextInterrupted == interruptionActive
            ? 0L
            : (nextInterrupted ? VOICE_AUDIO_INTERRUPT_STABILIZE_MS : VOICE_AUDIO_CLEAR_STABILIZE_MS);

        // delayMs is 0 exactly when the flag is unchanged, so this returns only when both flag and
        // reason already match. Any pending timer is left in place. Because the runnable re-reads
        // the signal, a timer for a blip that has since cleared fires, finds no change and is
        // deduplicated.
        if (!forceNotify && delayMs <= 0L && interruptionActive == nextInterrupted && interruptionReason.equals(nextReason)) {
            logVoiceDebug("state_evaluate_noop", "source=" + source + " forceNotify=" + forceNotify + " nextInterrupted=" + nextInterrupted + " nextReason=" + nextReason + " delayMs=" + delayMs + " snapshot=" + getVoiceAudioSnapshot());
            return;
        }

        // Lets repeated sightings of a transition already in progress keep the existing timer.
        // Without this check, a poll tick every 1000 ms would cancel and restart the 1800 ms clear
        // delay, and the clear would never fire while polling runs.
        boolean samePendingTransition = !forceNotify
            && delayMs > 0L
            && pendingVoiceAudioStateRunnable != null
            && pendingVoiceAudioInterruptedTarget != null
            && pendingVoiceAudioInterruptedTarget == nextInterrupted
            && nextReason.equals(pendingVoiceAudioReasonTarget)
            && pendingVoiceAudioDelayMs == delayMs;
        if (samePendingTransition) {
            logVoiceDebug("state_evaluate_keep_pending", "source=" + source + " forceNotify=" + forceNotify + " nextInterrupted=" + nextInterrupted + " nextReason=" + nextReason + " delayMs=" + delayMs + " snapshot=" + getVoiceAudioSnapshot());
            return;
        }

        // Cancelling before capturing the revision means the new runnable holds the freshly
        // incremented value, and anything scheduled earlier is now stale.
        cancelPendingVoiceAudioStateUpdate();
        final int revision = voiceAudioStateRevision;
        logVoiceDebug("state_evaluate_schedule", "source=" + source + " forceNotify=" + forceNotify + " nextInterrupted=" + nextInterrupted + " nextReason=" + nextReason + " delayMs=" + delayMs + " revision=" + revision + " snapshot=" + getVoiceAudioSnapshot());
        pendingVoiceAudioStateRunnable = () -> {
            // A newer evaluation or session update has superseded this one.
            if (revision != voiceAudioStateRevision) {
                logVoiceDebug("state_evaluate_stale", "source=" + source + " scheduledRevision=" + revision + " currentRevision=" + voiceAudioStateRevision + " snapshot=" + getVoiceAudioSnapshot());
                return;
            }
            // The pending markers are cleared before applying, so an evaluation triggered during
            // the emit below schedules afresh instead of matching this finished timer.
            pendingVoiceAudioStateRunnable = null;
            pendingVoiceAudioInterruptedTarget = null;
            pendingVoiceAudioReasonTarget = null;
            pendingVoiceAudioDelayMs = -1L;
            // Relevance and signal are re-read at fire time. Example: a ring seen 150 ms ago that
            // has since stopped yields interrupted false, equal to the current state, so nothing
            // is emitted unless the update was forced.
            VoiceAudioSignal latestSignal = readVoiceAudioSignal();
            boolean latestRelevant = voiceSessionActive || interruptionActive;
            boolean latestInterrupted = latestRelevant && latestSignal.interrupted;
            String latestReason = latestInterrupted ? latestSignal.reason : "idle";
            boolean changed = latestInterrupted != interruptionActive || !latestReason.equals(interruptionReason);
            interruptionActive = latestInterrupted;
            interruptionReason = latestReason;
            if (!forceNotify && !changed) {
                logVoiceDebug("state_emit_deduped", "source=" + source + " forceNotify=" + forceNotify + " changed=" + changed + " snapshot=" + getVoiceAudioSnapshot());
                return;
            }
            logVoiceDebug(
                "state_emit",
                "source=" + source
                    + " forceNotify=" + forceNotify
                    + " changed=" + changed
                    + " emittedPhase=" + (interruptionActive ? "interrupted" : (voiceSessionActive ? "active" : "idle"))
                    + " emittedReason=" + interruptionReason
                    + " snapshot=" + getVoiceAudioSnapshot()
            );
            // The true flag has Capacitor retain the event until a listener consumes it when none
            // is registered yet, so the state emitted during load is not lost before the web layer
            // subscribes.
            notifyListeners("voiceAudioStateChanged", buildVoiceAudioStatePayload(), true);
        };

        // With a positive delay, the target is recorded so later calls can recognise the same
        // transition. With zero delay, the runnable runs synchronously and no target is stored.
        if (delayMs > 0L) {
            pendingVoiceAudioInterruptedTarget = nextInterrupted;
            pendingVoiceAudioReasonTarget = nextReason;
            pendingVoiceAudioDelayMs = delayMs;
            mainHandler.postDelayed(pendingVoiceAudioStateRunnable, delayMs);
            return;
        }
        pendingVoiceAudioStateRunnable.run();
    }

    // Entry point for voice session changes coming from plugin methods. It first cancels any
    // debounced update, so an old timer cannot overwrite the new session state. When the session
    // ends, the interruption state is set directly from the current signal with no debounce: a
    // call still in progress stays interrupted and keeps being tracked, because interruptionActive
    // keeps it relevant. Otherwise the state resets to idle. When a session starts, a forced
    // evaluation emits after any debounce delay unless a later update supersedes it.
    private void updateVoiceSessionActive(boolean voiceActive) {
        cancelPendingVoiceAudioStateUpdate();
        boolean previousInterrupted = interruptionActive;
        String previousReason = interruptionReason;
        voiceSessionActive = voiceActive;
        logVoiceDebug(
            "voice_session_active_update",
            "voiceActive=" + voiceActive
                + " previousInterrupted=" + previousInterrupted
                + " previousReason=" + previousReason
                + " snapshot=" + getVoiceAudioSnapshot()
        );

        if (!voiceSessionActive) {
            VoiceAudioSignal signal = readVoiceAudioSignal();
            if (signal.interrupted) {
                interruptionActive = true;
                interruptionReason = signal.reason;
                logVoiceDebug(
                    "voice_session_active_idle_suppressed",
                    "reason=telephony_interrupt_still_active"
                        + " signalReason=" + signal.reason
                        + " snapshot=" + getVoiceAudioSnapshot()
                );
                // Emits only when the flag or reason differs from before. Ringing before and
                // ringing now stays silent; ringing before and an active call now emits.
                if (!previousInterrupted || !previousReason.equals(interruptionReason)) {
                    logVoiceDebug("voice_session_active_emit_interrupted", "snapshot=" + getVoiceAudioSnapshot());
                    notifyListeners("voiceAudioStateChanged", buildVoiceAudioStatePayload(), true);
                }
                return;
            }

            interruptionActive = false;
            interruptionReason = "idle";
            // With the reason now "idle", this emits when the previous state was interrupted or
            // carried any other reason.
            if (previousInterrupted || !previousReason.equals(interruptionReason)) {
                logVoiceDebug("voice_session_active_emit_idle", "snapshot=" + getVoiceAudioSnapshot());
                notifyListeners("voiceAudioStateChanged", buildVoiceAudioStatePayload(), true);
            }
            return;
        }

        // Forced, so the web layer gets the current state as confirmation of the new session even
        // when nothing changed.
        evaluateVoiceAudioState("voice_session_active_update", true);
    }

    // Reports permission and battery state so the web layer can decide what guidance to show; it
    // only reads and never requests. Location counts as granted with either coarse or fine.
    // Background location exists from Android 10 (Q), so below that it reports granted, with
    // backgroundLocationCheckSupported false. Example: coarse only on Android 13 gives
    // locationGranted true, coarseOnly true and preciseLocationLikely false.
    @PluginMethod
    public void getTrackingReadiness(PluginCall call) {
        JSObject data = new JSObject();

        boolean coarseGranted = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean fineGranted = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean locationGranted = coarseGranted || fineGranted;

        boolean backgroundCheckSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        boolean backgroundLocationGranted = !backgroundCheckSupported
            || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;

        // A missing PowerManager reports battery optimization as not ignored, which makes
        // needsBatteryGuidance true.
        PowerManager powerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        boolean batteryOptimizationIgnored = powerManager != null && powerManager.isIgnoringBatteryOptimizations(getContext().getPackageName());

        data.put("isAndroidApp", true);
        data.put("locationGranted", locationGranted);
        data.put("coarseGranted", coarseGranted);
        data.put("fineGranted", fineGranted);
        data.put("preciseLocationLikely", fineGranted);
        data.put("coarseOnly", coarseGranted && !fineGranted);
        data.put("backgroundLocationCheckSupported", backgroundCheckSupported);
        data.put("backgroundLocationGranted", backgroundLocationGranted);
        data.put("allTimeAllowedLikely", backgroundLocationGranted);
        data.put("batteryOptimizationIgnored", batteryOptimizationIgnored);
        data.put("needsBatteryGuidance", !batteryOptimizationIgnored);
        call.resolve(data);
    }

    // Copies static status from ForegroundService. Optional fields are omitted rather than sent as
    // null or zero: currentMode and serviceRevivalSource when null, and the three timestamps when
    // not positive.
    @PluginMethod
    public void getForegroundServiceStatus(PluginCall call) {
        JSObject data = new JSObject();
        data.put("serviceSupported", true);
        data.put("serviceRunning", ForegroundService.isServiceRunning());
        data.put("trackingModeActive", ForegroundService.isTrackingModeActive());
        data.put("voiceModeActive", ForegroundService.isVoiceModeActive());
        data.put("locationSubscriptionActive", ForegroundService.isLocationSubscriptionActive());
        data.put("rideCollectionPaused", ForegroundService.isRideCollectionPaused());

        String mode = ForegroundService.getCurrentMode();
        if (mode != null) {
            data.put("currentMode", mode);
        }
        long startedAt = ForegroundService.getStartedAt();
        if (startedAt > 0L) {
            data.put("startedAt", startedAt);
        }
        long lastStatusChangeAt = ForegroundService.getLastStatusChangeAt();
        if (lastStatusChangeAt > 0L) {
            data.put("lastStatusChangeAt", lastStatusChangeAt);
        }
        data.put("serviceRevivedFromPersistentState", ForegroundService.wasServiceRevivedFromPersistentState());
        long serviceRevivedAt = ForegroundService.getServiceRevivedAt();
        if (serviceRevivedAt > 0L) {
            data.put("serviceRevivedAt", serviceRevivedAt);
        }
        String serviceRevivalSource = ForegroundService.getServiceRevivalSource();
        if (serviceRevivalSource != null) {
            data.put("serviceRevivalSource", serviceRevivalSource);
        }

        call.resolve(data);
    }

    // Flattens the service's debug snapshot into one object. Unlike getForegroundServiceStatus,
    // timestamps are sent as they are even when zero, and only serviceRevivalSource is skipped
    // when null. The two reason-count maps become nested objects keyed by reason.
    @PluginMethod
    public void getRideRecordingDebugSnapshot(PluginCall call) {
        ForegroundService.RideRecordingDebugSnapshot snapshot = ForegroundService.getRideRecordingDebugSnapshot();
        JSObject data = new JSObject();
        data.put("serviceRunning", snapshot.serviceRunning);
        data.put("rideModeActive", snapshot.rideModeActive);
        data.put("voiceModeActive", snapshot.voiceModeActive);
        data.put("locationSubscriptionActive", snapshot.locationSubscriptionActive);
        data.put("rideCollectionPaused", snapshot.rideCollectionPaused);
        data.put("serviceRevivedFromPersistentState", snapshot.serviceRevivedFromPersistentState);
        data.put("serviceRevivedAt", snapshot.serviceRevivedAtMs);
        if (snapshot.serviceRevivalSource != null) {
            data.put("serviceRevivalSource", snapshot.serviceRevivalSource);
        }
        data.put("collectorStartedAt", snapshot.collectorStartedAtMs);
        data.put("collectorResetAt", snapshot.collectorResetAtMs);
        data.put("rawFixCount", snapshot.rawFixCount);
        data.put("acceptedFixCount", snapshot.acceptedFixCount);
        data.put("confirmedFixCount", snapshot.confirmedFixCount);
        data.put("rejectedFixCount", snapshot.rejectedFixCount);
        data.put("heldFixCount", snapshot.heldFixCount);
        data.put("acceptedPointCount", snapshot.acceptedPointCount);
        data.put("frontendDrainedPointCount", snapshot.frontendDrainedPointCount);
        data.put("frontendDrainCallCount", snapshot.frontendDrainCallCount);
        data.put("acceptedPointBufferSize", snapshot.acceptedPointBufferSize);
        data.put("lastRawFixAt", snapshot.lastRawFixAtMs);
        data.put("lastAcceptedFixAt", snapshot.lastAcceptedFixAtMs);
        data.put("lastAcceptedPointTimestamp", snapshot.lastAcceptedPointTimestampMs);
        data.put("lastRejectedPointTimestamp", snapshot.lastRejectedPointTimestampMs);
        data.put("lastHeldPointTimestamp", snapshot.lastHeldPointTimestampMs);
        data.put("lastBufferEnqueueAt", snapshot.lastBufferEnqueueAtMs);
        data.put("lastFrontendDrainAt", snapshot.lastFrontendDrainAtMs);
        data.put("persistedPointCount", snapshot.persistedPointCount);
        data.put("lastPersistedPointTimestamp", snapshot.lastPersistedPointTimestampMs);
        data.put("bridgeBufferDropCount", snapshot.bridgeBufferDropCount);
        data.put("maxRawFixGapMs", snapshot.maxRawFixGapMs);
        data.put("maxAcceptedFixGapMs", snapshot.maxAcceptedFixGapMs);
        data.put("maxFrontendDrainGapMs", snapshot.maxFrontendDrainGapMs);
        data.put("nativeDistanceMeters", snapshot.nativeDistanceMeters);
        data.put("lastRejectReason", snapshot.lastRejectReason);
        data.put("lastHoldReason", snapshot.lastHoldReason);
        data.put("lastAcceptReason", snapshot.lastAcceptReason);
        data.put("nativeDistanceAvailable", snapshot.nativeDistanceAvailable);
        data.put("nativePersistenceAvailable", snapshot.nativePersistenceAvailable);
        data.put("persistenceStage", snapshot.persistenceStage);
        JSObject rejectReasonCounts = new JSObject();
        for (Map.Entry<String, Long> entry : snapshot.rejectReasonCounts.entrySet()) {
            rejectReasonCounts.put(entry.getKey(), entry.getValue());
        }
        data.put("rejectReasonCounts", rejectReasonCounts);
        JSObject holdReasonCounts = new JSObject();
        for (Map.Entry<String, Long> entry : snapshot.holdReasonCounts.entrySet()) {
            holdReasonCounts.put(entry.getKey(), entry.getValue());
        }
        data.put("holdReasonCounts", holdReasonCounts);
        data.put("notes", "Read-only APK ride-recording diagnostics. Backend live/session authority remains separate.");
        call.resolve(data);
    }

    // Reads the active ride from RideStore and returns its points with ISO times. markUsedOnSave
    // is reported to the service only when a ride was actually available. A segBreak point carries
    // only segBreak and time; other points carry position, elevation and speed, with heading
    // omitted when it is NaN.
    @PluginMethod
    public void exportActiveRideData(PluginCall call) {
        RideStore store = new RideStore(getContext());
        RideStore.ActiveRideExport export = store.exportActiveRide();
        if (export.available && Boolean.TRUE.equals(call.getBoolean("markUsedOnSave", false))) {
            ForegroundService.noteNativeExportUsedOnSave();
        }

        JSObject data = new JSObject();
        data.put("ok", true);
        data.put("available", export.available);
        data.put("localRideTraceId", export.localRideTraceId);
        // createdAt is sent both as an ISO string and as raw epoch milliseconds.
        data.put("createdAt", toIsoString(export.createdAtMs));
        data.put("createdAtEpochMs", export.createdAtMs);
        data.put("rideStartTime", export.rideStartTimeMs);
        data.put("firstPointTime", export.firstPointTimestampMs);
        data.put("lastPointTimestamp", export.lastPointTimestampMs);
        data.put("persistedPointCount", export.persistedPointCount);
        data.put("nativeDistanceMeters", export.distanceMeters);

        JSArray points = new JSArray();
        for (RideStore.ExportPoint point : export.points) {
            JSObject item = new JSObject();
            if (point.segBreak) {
                item.put("segBreak", true);
            } else {
                item.put("lat", point.lat);
                item.put("lon", point.lon);
                item.put("ele", point.ele);
                item.put("speed", point.speed);
                if (!Double.isNaN(point.heading)) {
                    item.put("heading", point.heading);
                }
            }
            item.put("time", toIsoString(point.timestampMs));
            points.put(item);
        }
        data.put("points", points);
        call.resolve(data);
    }

    // Records the web layer's checks of a native export in two places: the service's counters and
    // the latest unsent diagnostic for the ride. The flags default to false, and the numeric
    // fields become 0 when absent, null or unparsable. Gap and start time may arrive as numbers or
    // as numeric strings.
    @PluginMethod
    public void reportRideExportValidation(PluginCall call) {
        boolean staleNativeStoreRejected = Boolean.TRUE.equals(call.getBoolean("staleNativeStoreRejected", false));
        boolean nativeExportTraceMismatch = Boolean.TRUE.equals(call.getBoolean("nativeExportTraceMismatch", false));
        boolean nativeExportLargeTimestampGap = Boolean.TRUE.equals(call.getBoolean("nativeExportLargeTimestampGap", false));
        boolean nativeExportPointsBeforeRideStart = Boolean.TRUE.equals(call.getBoolean("nativeExportPointsBeforeRideStart", false));
        long maxInternalNativeExportGapMs = normalizeLongValue(call.getData() != null ? call.getData().opt("maxInternalNativeExportGapMs") : null, 0L);
        String localRideTraceId = call.getString("localRideTraceId", "");
        long rideStartedAtMs = normalizeLongValue(call.getData() != null ? call.getData().opt("rideStartedAtMs") : null, 0L);
        ForegroundService.noteRideExportValidation(
            staleNativeStoreRejected,
            nativeExportTraceMismatch,
            nativeExportLargeTimestampGap,
            nativeExportPointsBeforeRideStart,
            maxInternalNativeExportGapMs
        );
        RideDiagnosticsStore diagnosticsStore = new RideDiagnosticsStore(getContext());
        diagnosticsStore.annotateLatestUnsentDiagnosticForRide(
            localRideTraceId,
            rideStartedAtMs,
            staleNativeStoreRejected,
            nativeExportTraceMismatch,
            nativeExportLargeTimestampGap,
            nativeExportPointsBeforeRideStart,
            maxInternalNativeExportGapMs
        );
        JSObject data = new JSObject();
        data.put("ok", true);
        call.resolve(data);
    }

    @PluginMethod
    public void saveCompletedRide(PluginCall call) {
        try {
            // A missing or non-object payload reaches the store as null. Any exception, from here
            // or from the store, is logged and rejects the call.
            JSONObject payload = call.getData() == null ? null : call.getData().optJSONObject("payload");
            CompletedRideStore store = new CompletedRideStore(getContext());
            JSONObject result = store.saveCompletedRide(payload);
            JSObject data = new JSObject();
            data.put("ok", true);
            // The stored result is converted recursively, so nested objects and arrays reach
            // JavaScript as plain values.
            data.put("ride", toJsObject(result));
            call.resolve(data);
        } catch (Exception err) {
            Log.w(TAG, "Could not save completed ride payload metadata", err);
            call.reject("Could not save completed ride", err);
        }
    }

    @PluginMethod
    public void listCompletedRides(PluginCall call) {
        try {
            CompletedRideStore store = new CompletedRideStore(getContext());
            // The store's list is returned as it is, apart from recursive conversion; any failure
            // rejects.
            JSONArray rides = store.listCompletedRides();
            JSObject data = new JSObject();
            data.put("ok", true);
            data.put("rides", toJsArray(rides));
            call.resolve(data);
        } catch (Exception err) {
            Log.w(TAG, "Could not list completed rides", err);
            call.reject("Could not list completed rides", err);
        }
    }

    @PluginMethod
    public void readCompletedRide(PluginCall call) {
        try {
            // A missing id reaches the store as an empty string.
            String localCompletedRideId = call.getString("localCompletedRideId", "");
            CompletedRideStore store = new CompletedRideStore(getContext());
            JSONObject payload = store.readCompletedRide(localCompletedRideId);
            JSObject data = new JSObject();
            data.put("ok", true);
            data.put("payload", toJsObject(payload));
            call.resolve(data);
        } catch (Exception err) {
            Log.w(TAG, "Could not read completed ride payload", err);
            call.reject("Could not read completed ride", err);
        }
    }

    @PluginMethod
    public void markCompletedRideStatus(PluginCall call) {
        try {
            String localCompletedRideId = call.getString("localCompletedRideId", "");
            String status = call.getString("status", "");
            // backendRideId may arrive as a number or numeric string. Zero, negative, missing or
            // unparsable values are passed to the store as null.
            long backendRideId = normalizeLongValue(call.getData() != null ? call.getData().opt("backendRideId") : null, 0L);
            String lastErrorCode = call.getString("lastErrorCode", "");
            CompletedRideStore store = new CompletedRideStore(getContext());
            JSONObject result = store.markStatus(localCompletedRideId, status, backendRideId > 0L ? backendRideId : null, lastErrorCode);
            JSObject data = new JSObject();
            data.put("ok", true);
            data.put("ride", toJsObject(result));
            call.resolve(data);
        } catch (Exception err) {
            Log.w(TAG, "Could not mark completed ride status", err);
            call.reject("Could not mark completed ride status", err);
        }
    }

    @PluginMethod
    public void deleteCompletedRide(PluginCall call) {
        try {
            String localCompletedRideId = call.getString("localCompletedRideId", "");
            CompletedRideStore store = new CompletedRideStore(getContext());
            // ok stays true whatever the store returns; only an exception rejects.
            boolean deleted = store.deleteCompletedRide(localCompletedRideId);
            JSObject data = new JSObject();
            data.put("ok", true);
            data.put("deleted", deleted);
            call.resolve(data);
        } catch (Exception err) {
            Log.w(TAG, "Could not delete completed ride", err);
            call.reject("Could not delete completed ride", err);
        }
    }

    // Queues a background upload of one completed ride. The id and the credentials are checked for
    // non-blank values first, each with its own rejection message. The id and token are trimmed
    // and the base URL normalised before use. A ride whose metadata shows status uploaded and a
    // positive backendRideId is answered as already_uploaded without queueing; status uploaded
    // with no backend id is queued again.
    @PluginMethod
    public void enqueueCompletedRideUpload(PluginCall call) {
        try {
            String localCompletedRideId = call.getString("localCompletedRideId", "");
            String apiBaseUrl = call.getString("apiBaseUrl", "");
            String authToken = call.getString("authToken", "");
            if (localCompletedRideId == null || localCompletedRideId.trim().isEmpty()) {
                call.reject("localCompletedRideId is required");
                return;
            }
            if (apiBaseUrl == null || apiBaseUrl.trim().isEmpty() || authToken == null || authToken.trim().isEmpty()) {
                call.reject("apiBaseUrl and authToken are required");
                return;
            }
            String normalizedApiBaseUrl = CompletedRideUploadScheduler.normalizeApiBaseUrl(apiBaseUrl);
            CompletedRideStore store = new CompletedRideStore(getContext());
            JSONObject metadata = store.getCompletedRideMetadata(localCompletedRideId.trim());
            JSObject data = new JSObject();
            data.put("ok", true);
            data.put("localCompletedRideId", localCompletedRideId.trim());
            if ("uploaded".equals(metadata.optString("status", "")) && metadata.optLong("backendRideId", 0L) > 0L) {
                data.put("status", "already_uploaded");
                data.put("backendRideId", metadata.optLong("backendRideId", 0L));
                call.resolve(data);
                return;
            }
            String workId = CompletedRideUploadScheduler.enqueueOne(getContext(), localCompletedRideId.trim(), normalizedApiBaseUrl, authToken.trim());
            data.put("status", "enqueued");
            data.put("workId", workId);
            call.resolve(data);
        } catch (Exception err) {
            Log.w(TAG, "Could not enqueue completed ride upload", err);
            call.reject("Could not enqueue completed ride upload", err);
        }
    }

    // Queues every stored ride whose status is pending or failed, using one set of credentials.
    // Example: rides [uploaded, pending with an id, draft, null entry] give enqueuedCount 1,
    // skippedUploadedCount 1 and failedValidationCount 1. The draft, like any other status, is
    // skipped without being counted. A pending or failed ride with a blank id also counts as
    // failed validation.
    @PluginMethod
    public void enqueuePendingCompletedRideUploads(PluginCall call) {
        try {
            String apiBaseUrl = call.getString("apiBaseUrl", "");
            String authToken = call.getString("authToken", "");
            if (apiBaseUrl == null || apiBaseUrl.trim().isEmpty() || authToken == null || authToken.trim().isEmpty()) {
                call.reject("apiBaseUrl and authToken are required");
                return;
            }
            String normalizedApiBaseUrl = CompletedRideUploadScheduler.normalizeApiBaseUrl(apiBaseUrl);
            CompletedRideStore store = new CompletedRideStore(getContext());
            JSONArray rides = store.listCompletedRides();
            JSArray enqueued = new JSArray();
            int skippedUploadedCount = 0;
            int failedValidationCount = 0;
            for (int i = 0; i < rides.length(); i++) {
                JSONObject ride = rides.optJSONObject(i);
                if (ride == null) {
                    failedValidationCount += 1;
                    continue;
                }
                String status = ride.optString("status", "");
                if ("uploaded".equals(status)) {
                    skippedUploadedCount += 1;
                    continue;
                }
                if (!"pending".equals(status) && !"failed".equals(status)) {
                    continue;
                }
                String localCompletedRideId = ride.optString("localCompletedRideId", "").trim();
                if (localCompletedRideId.isEmpty()) {
                    failedValidationCount += 1;
                    continue;
                }
                // An exception from any enqueueOne ends the loop and rejects the whole call. Rides
                // already handed to enqueueOne are not undone here.
                String workId = CompletedRideUploadScheduler.enqueueOne(getContext(), localCompletedRideId, normalizedApiBaseUrl, authToken.trim());
                JSObject item = new JSObject();
                item.put("localCompletedRideId", localCompletedRideId);
                item.put("workId", workId);
                enqueued.put(item);
            }

            JSObject data = new JSObject();
            data.put("ok", true);
            data.put("enqueued", enqueued);
            data.put("enqueuedCount", enqueued.length());
            data.put("skippedUploadedCount", skippedUploadedCount);
            data.put("failedValidationCount", failedValidationCount);
            call.resolve(data);
        } catch (Exception err) {
            Log.w(TAG, "Could not enqueue pending completed ride uploads", err);
            call.reject("Could not enqueue pending completed ride uploads", err);
        }
    }

    // Purges expired diagnostics before counting, so the count reflects the store after purging.
    // latestUnsentAgeHours is omitted when the store reports a negative age.
    @PluginMethod
    public void getRideDiagnosticsSummary(PluginCall call) {
        RideDiagnosticsStore store = new RideDiagnosticsStore(getContext());
        store.purgeExpired();
        RideDiagnosticsStore.Summary summary = store.getUnsentSummary();
        JSObject data = new JSObject();
        data.put("ok", true);
        data.put("unsentCount", summary.unsentCount);
        if (summary.latestUnsentAgeHours >= 0) {
            data.put("latestUnsentAgeHours", summary.latestUnsentAgeHours);
        }
        call.resolve(data);
    }

    @PluginMethod
    public void exportUnsentRideDiagnostics(PluginCall call) {
        // Also purges first. Each stored JSON object is converted recursively before being
        // returned.
        RideDiagnosticsStore store = new RideDiagnosticsStore(getContext());
        store.purgeExpired();
        List<JSONObject> diagnostics = store.exportUnsentDiagnostics();
        JSArray arr = new JSArray();
        for (JSONObject diagnostic : diagnostics) {
            arr.put(toJsObject(diagnostic));
        }
        JSObject data = new JSObject();
        data.put("ok", true);
        data.put("diagnostics", arr);
        call.resolve(data);
    }

    // Blank and whitespace-only ids are dropped and the rest trimmed. markedCount is the number of
    // ids passed to the store, not a count the store confirmed. A missing diagnosticIds array
    // gives an empty list and markedCount 0.
    @PluginMethod
    public void markRideDiagnosticsSent(PluginCall call) {
        JSArray ids = call.getArray("diagnosticIds", new JSArray());
        List<String> diagnosticIds = new ArrayList<>();
        for (int i = 0; i < ids.length(); i++) {
            String id = ids.optString(i, "").trim();
            if (!id.isEmpty()) {
                diagnosticIds.add(id);
            }
        }
        RideDiagnosticsStore store = new RideDiagnosticsStore(getContext());
        store.markSent(diagnosticIds);
        JSObject data = new JSObject();
        data.put("ok", true);
        data.put("markedCount", diagnosticIds.size());
        call.resolve(data);
    }

    @PluginMethod
    public void purgeExpiredRideDiagnostics(PluginCall call) {
        RideDiagnosticsStore store = new RideDiagnosticsStore(getContext());
        store.purgeExpired();
        JSObject data = new JSObject();
        data.put("ok", true);
        call.resolve(data);
    }

    // Returns the last debounced state with live audioMode and callState, without re-evaluating or
    // emitting an event.
    @PluginMethod
    public void getVoiceAudioState(PluginCall call) {
        logVoiceDebug("plugin_get_voice_audio_state", "snapshot=" + getVoiceAudioSnapshot());
        call.resolve(buildVoiceAudioStatePayload());
    }

    // Takes up to maxPoints buffered points from the service (120 when the argument is absent).
    // They are formatted like exportActiveRideData, except that accuracy is added when it is not
    // NaN.
    @PluginMethod
    public void drainRideLocationPoints(PluginCall call) {
        int maxPoints = call.getInt("maxPoints", 120);
        List<ForegroundService.RideLocationPoint> batch = ForegroundService.drainRideLocationPoints(maxPoints);
        JSArray points = new JSArray();
        for (ForegroundService.RideLocationPoint point : batch) {
            JSObject item = new JSObject();
            if (point.segBreak) {
                item.put("segBreak", true);
            } else {
                item.put("lat", point.lat);
                item.put("lon", point.lon);
                item.put("ele", point.ele);
                item.put("speed", point.speed);
                if (!Double.isNaN(point.heading)) {
                    item.put("heading", point.heading);
                }
                if (!Double.isNaN(point.accuracy)) {
                    item.put("accuracy", point.accuracy);
                }
            }
            item.put("time", toIsoString(point.timestampMs));
            points.put(item);
        }
        JSObject data = new JSObject();
        data.put("points", points);
        call.resolve(data);
    }

    // Passes the pause flag to the service by intent; startService also starts the service if it
    // is not running. The result echoes the requested flag, not a state read back from the
    // service. Only failure to deliver the intent rejects.
    @PluginMethod
    public void setRideTrackingPaused(PluginCall call) {
        boolean paused = Boolean.TRUE.equals(call.getBoolean("paused", false));
        Intent svc = new Intent(getContext(), ForegroundService.class);
        svc.setAction(ForegroundService.ACTION_SET_RIDE_PAUSED);
        svc.putExtra("paused", paused);
        try {
            getContext().startService(svc);
            JSObject data = new JSObject();
            data.put("ok", true);
            data.put("paused", paused);
            call.resolve(data);
        } catch (Exception err) {
            call.reject("Could not change ride tracking pause state", err);
        }
    }

    // Finalises the ride's data usage summary, marks the native ride store saved, then flushes
    // queued summaries, in that order. ok reflects only whether finalizeRideSummary returned a
    // summary; a RideStore failure is logged and does not change it. pendingCount comes from the
    // flush, which runs even when the credentials are blank.
    @PluginMethod
    public void finalizeRideDataUsage(PluginCall call) {
        double distanceMeters = call.getDouble("distanceMeters", 0d);
        String apiBaseUrl = call.getString("apiBaseUrl", "");
        String authToken = call.getString("authToken", "");
        JSObject data = new JSObject();
        boolean finalized = DataUsageTracker.finalizeRideSummary(getContext(), distanceMeters) != null;
        try {
            RideStore.Snapshot nativeSnapshot = new RideStore(getContext()).markRideSaved();
            Log.i(TAG, "ride_store_decision action=clear_after_save rideStatus=" + nativeSnapshot.rideStatus + " persistedPointCount=" + nativeSnapshot.persistedPointCount + " distanceMeters=" + nativeSnapshot.distanceMeters + " rideStartTimeMs=" + nativeSnapshot.rideStartTimeMs);
        } catch (Exception err) {
            Log.w(TAG, "Could not mark ride store saved", err);
        }
        int pendingCount = DataUsageTracker.flushPendingSummaries(getContext(), apiBaseUrl, authToken);
        data.put("ok", finalized);
        data.put("pendingCount", pendingCount);
        call.resolve(data);
    }

    @PluginMethod
    public void discardRideDataUsage(PluginCall call) {
        // Discards usage for the current ride, then marks the ride store discarded. A store
        // failure is only logged, and the call still resolves with ok true.
        DataUsageTracker.discardCurrentRide(getContext());
        try {
            RideStore.Snapshot nativeSnapshot = new RideStore(getContext()).markRideDiscarded();
            Log.i(TAG, "ride_store_decision action=clear_after_discard rideStatus=" + nativeSnapshot.rideStatus + " persistedPointCount=" + nativeSnapshot.persistedPointCount + " distanceMeters=" + nativeSnapshot.distanceMeters + " rideStartTimeMs=" + nativeSnapshot.rideStartTimeMs);
        } catch (Exception err) {
            Log.w(TAG, "Could not mark ride store discarded", err);
        }
        JSObject data = new JSObject();
        data.put("ok", true);
        call.resolve(data);
    }

    @PluginMethod
    public void syncDataUsageUploads(PluginCall call) {
        String apiBaseUrl = call.getString("apiBaseUrl", "");
        String authToken = call.getString("authToken", "");
        // pendingCount is whatever flushPendingSummaries returns for these credentials; the call
        // reports ok regardless.
        int pendingCount = DataUsageTracker.flushPendingSummaries(getContext(), apiBaseUrl, authToken);
        JSObject data = new JSObject();
        data.put("ok", true);
        data.put("pendingCount", pendingCount);
        call.resolve(data);
    }

    // Updates the voice state, which may emit an event, before asking the service to match
    // rideActive and voiceActive. The voice change therefore reaches listeners even if the service
    // start fails. allowRideStoreRecovery, the trace id and the ride start time are forwarded only
    // on this path; start and stop send false, "" and 0.
    @PluginMethod
    public void syncForegroundState(PluginCall call) {
        boolean rideActive = Boolean.TRUE.equals(call.getBoolean("rideActive", false));
        boolean voiceActive = Boolean.TRUE.equals(call.getBoolean("voiceActive", false));
        updateVoiceSessionActive(voiceActive);
        boolean allowRideStoreRecovery = Boolean.TRUE.equals(call.getBoolean("allowRideStoreRecovery", false));
        String localRideTraceId = call.getString("localRideTraceId", "");
        long rideStartTimeMs = normalizeLongValue(call.getData() != null ? call.getData().opt("rideStartTimeMs") : null, 0L);
        JSObject data = applyForegroundState(rideActive, voiceActive, allowRideStoreRecovery, localRideTraceId, rideStartTimeMs);
        call.resolve(data);
    }

    // Persists the live tracking context first, then forwards the same values by intent to the
    // service. Blank auth and refresh tokens together mean the context is being cleared; that is
    // logged with the given reason, or "unspecified" when none is given. Null ids go into the
    // intent as empty strings but into the response as null. The response says only whether a
    // refresh token is present and never includes the tokens.
    @PluginMethod
    public void syncLiveTrackingContext(PluginCall call) {
        String apiBaseUrl = call.getString("apiBaseUrl", "");
        String authToken = call.getString("authToken", "");
        String refreshToken = call.getString("refreshToken", "");
        boolean liveEnabled = Boolean.TRUE.equals(call.getBoolean("liveEnabled", false));
        String shareWith = call.getString("shareWith", "all");
        String plannedRideId = normalizeLiveContextIdValue(call.getData() != null ? call.getData().opt("plannedRideId") : null);
        String nonPlannedSessionId = normalizeLiveContextIdValue(call.getData() != null ? call.getData().opt("nonPlannedSessionId") : null);
        long tokenGeneration = normalizeLongValue(call.getData() != null ? call.getData().opt("tokenGeneration") : null, 0L);
        String tokenFingerprint = call.getString("tokenFingerprint", "");
        long tokenExpEpochSeconds = normalizeLongValue(call.getData() != null ? call.getData().opt("tokenExpEpochSeconds") : null, 0L);
        String clearReason = call.getString("clearReason", "");
        ForegroundService.persistLiveTrackingContext(getContext(), apiBaseUrl, authToken, refreshToken, liveEnabled, shareWith, plannedRideId, nonPlannedSessionId, tokenGeneration, tokenFingerprint, tokenExpEpochSeconds, clearReason);
        if ((authToken == null || authToken.trim().isEmpty()) && (refreshToken == null || refreshToken.trim().isEmpty())) {
            String safeClearReason = clearReason == null || clearReason.trim().isEmpty() ? "unspecified" : clearReason.trim();
            Log.i(
                VOICE_DEBUG_TAG,
                "event=native_auth_context_clear_received reason=" + safeClearReason + " serviceRunning=" + ForegroundService.isServiceRunning()
            );
        }
        // Forwarding is skipped when the service isn't running, leaving only the persisted copy.
        if (ForegroundService.isServiceRunning()) {
            try {
                Intent svc = new Intent(getContext(), ForegroundService.class);
                svc.setAction(ForegroundService.ACTION_SYNC_LIVE_CONTEXT);
                svc.putExtra("apiBaseUrl", apiBaseUrl);
                svc.putExtra("authToken", authToken);
                svc.putExtra("refreshToken", refreshToken);
                svc.putExtra("liveEnabled", liveEnabled);
                svc.putExtra("shareWith", shareWith);
                svc.putExtra("plannedRideId", plannedRideId == null ? "" : plannedRideId);
                svc.putExtra("nonPlannedSessionId", nonPlannedSessionId == null ? "" : nonPlannedSessionId);
                svc.putExtra("tokenGeneration", tokenGeneration);
                svc.putExtra("tokenFingerprint", tokenFingerprint == null ? "" : tokenFingerprint);
                svc.putExtra("tokenExpEpochSeconds", tokenExpEpochSeconds);
                svc.putExtra("clearReason", clearReason == null ? "" : clearReason);
                getContext().startService(svc);
            } catch (Exception err) {
                call.reject("Could not sync live tracking context", err);
                return;
            }
        }
        JSObject data = new JSObject();
        data.put("ok", true);
        data.put("liveEnabled", liveEnabled);
        data.put("shareWith", shareWith);
        data.put("plannedRideId", plannedRideId);
        data.put("nonPlannedSessionId", nonPlannedSessionId);
        data.put("refreshTokenPresent", refreshToken != null && !refreshToken.trim().isEmpty());
        call.resolve(data);
    }

    // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU). Below that,
    // hasNotificationPermission reports true.
    private boolean requiresNotificationPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    private boolean hasNotificationPermission() {
        return !requiresNotificationPermission() || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    // Shared tail of start and notificationPermissionCallback. A mode of "ride" or "voice" turns
    // that part on, and a part the service already runs stays on, so start with mode "voice"
    // during a ride keeps the ride. No recovery data is passed.
    private void resolveForegroundStart(PluginCall call) {
        String mode = call.getString("mode", "");
        boolean rideActive = "ride".equals(mode) || ForegroundService.isTrackingModeActive();
        boolean voiceActive = "voice".equals(mode) || ForegroundService.isVoiceModeActive();
        Log.i(TAG, "resolveForegroundStart mode=" + mode + " rideActive=" + rideActive + " voiceActive=" + voiceActive + " notificationPermission=" + hasNotificationPermission());
        updateVoiceSessionActive(voiceActive);
        JSObject result = applyForegroundState(rideActive, voiceActive, false, "", 0L);
        call.resolve(result);
    }

    // Asks for notification permission only when something would run and the permission is
    // missing. The request suspends the call until notificationPermissionCallback receives it;
    // otherwise start goes straight to resolveForegroundStart.
    @PluginMethod
    public void start(PluginCall call) {
        String mode = call.getString("mode", "");
        boolean rideActive = "ride".equals(mode) || ForegroundService.isTrackingModeActive();
        boolean voiceActive = "voice".equals(mode) || ForegroundService.isVoiceModeActive();
        // Example: mode "" with no service mode active means nothing would run, so no permission
        // is asked and the call goes on to stop the service.
        boolean needsNotificationPermission = (rideActive || voiceActive) && !hasNotificationPermission();
        Log.i(TAG, "start mode=" + mode + " rideActive=" + rideActive + " voiceActive=" + voiceActive + " needsNotificationPermission=" + needsNotificationPermission);

        if (needsNotificationPermission) {
            requestPermissionForAlias(NOTIFICATION_PERMISSION_ALIAS, call, "notificationPermissionCallback");
            return;
        }

        resolveForegroundStart(call);
    }

    // Runs after the permission dialog. A denial resolves rather than rejects, with ok false and
    // reason notification_permission_denied, and leaves the service unchanged.
    @PermissionCallback
    private void notificationPermissionCallback(PluginCall call) {
        boolean granted = hasNotificationPermission();
        Log.i(TAG, "notificationPermissionCallback granted=" + granted);
        if (!granted) {
            JSObject result = new JSObject();
            result.put("ok", false);
            result.put("started", false);
            result.put("reason", "notification_permission_denied");
            call.resolve(result);
            return;
        }
        resolveForegroundStart(call);
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // Clears the voice session first, then applyForegroundState with both parts off stops the
        // service and reports reason stopped.
        updateVoiceSessionActive(false);
        JSObject result = applyForegroundState(false, false, false, "", 0L);
        call.resolve(result);
    }

    // Chooses between stopping the service, refusing the request, and starting the service with
    // ACTION_SYNC_STATE, and records the inputs as Crashlytics custom keys. Voice needs
    // RECORD_AUDIO. Without it, a voice-only request fails with record_audio_permission_missing
    // and leaves the service as it was. A ride-plus-voice request is instead downgraded to ride
    // only, and the voice session flag is cleared. Example: rideActive true and voiceActive true
    // with no microphone permission gives started true with voiceActive false.
    private JSObject applyForegroundState(boolean rideActive, boolean voiceActive, boolean allowRideStoreRecovery, String localRideTraceId, long rideStartTimeMs) {
        JSObject result = new JSObject();
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        Log.i(TAG, "applyForegroundState rideActive=" + rideActive + " voiceActive=" + voiceActive + " notificationPermission=" + hasNotificationPermission());
        crashlytics.setCustomKey("fg_plugin_method", "syncForegroundState");
        crashlytics.setCustomKey("fg_state_ride_active", rideActive);
        crashlytics.setCustomKey("fg_state_voice_active", voiceActive);

        if (voiceActive) {
            boolean hasRecordAudio = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
            crashlytics.setCustomKey("has_record_audio_permission", hasRecordAudio);
            if (!hasRecordAudio && !rideActive) {
                result.put("ok", false);
                result.put("started", false);
                result.put("reason", "record_audio_permission_missing");
                return result;
            }
            // The ride continues; voice is dropped both from the intent and from the voice state
            // the plugin reports.
            if (!hasRecordAudio) {
                voiceActive = false;
                updateVoiceSessionActive(false);
            }
        }

        // Nothing is left to run, so the service is stopped and the result reports stopped rather
        // than started.
        if (!rideActive && !voiceActive) {
            Intent svc = new Intent(getContext(), ForegroundService.class);
            Log.i(TAG, "Stopping ForegroundService from plugin");
            getContext().stopService(svc);
            result.put("ok", true);
            result.put("started", false);
            result.put("reason", "stopped");
            return result;
        }

        Intent svc = new Intent(getContext(), ForegroundService.class);
        svc.setAction(ForegroundService.ACTION_SYNC_STATE);
        svc.putExtra("rideActive", rideActive);
        svc.putExtra("voiceActive", voiceActive);
        svc.putExtra("allowRideStoreRecovery", allowRideStoreRecovery);
        svc.putExtra("localRideTraceId", localRideTraceId == null ? "" : localRideTraceId);
        // Negative start times are clamped to 0 before they are sent.
        svc.putExtra("rideStartTimeMs", Math.max(0L, rideStartTimeMs));
        try {
            Log.i(TAG, "Starting ForegroundService action=" + ForegroundService.ACTION_SYNC_STATE + " rideActive=" + rideActive + " voiceActive=" + voiceActive);
            // startForegroundService can throw SecurityException or IllegalStateException, for
            // example when a foreground service may not be started from the background. Both are
            // recorded and mapped to a reason string; any other exception propagates to the
            // caller.
            getContext().startForegroundService(svc);

            result.put("ok", true);
            result.put("started", true);
            result.put("reason", "started");
            result.put("rideActive", rideActive);
            result.put("voiceActive", voiceActive);
        } catch (SecurityException err) {
            crashlytics.recordException(err);
            result.put("ok", false);
            result.put("started", false);
            result.put("reason", "security_exception");
        } catch (IllegalStateException err) {
            crashlytics.recordException(err);
            result.put("ok", false);
            result.put("started", false);
            result.put("reason", "illegal_state");
        }
        return result;
    }

    // Opens the battery optimization list for target "battery" and the app details page for any
    // other target, which is then reported as "app". If no activity handles the battery screen, it
    // falls back to app details and reports target "app".
    @PluginMethod
    public void openSettings(PluginCall call) {
        String target = call.getString("target", "app");

        Intent intent;
        if ("battery".equals(target)) {
            intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getContext().getPackageName(), null));
            target = "app";
        }

        // FLAG_ACTIVITY_NEW_TASK allows the activity to start from a non-Activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            getContext().startActivity(intent);
            JSObject result = new JSObject();
            result.put("ok", true);
            result.put("opened", true);
            result.put("target", target);
            call.resolve(result);
        } catch (ActivityNotFoundException err) {
            if ("battery".equals(target)) {
                Intent fallback = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getContext().getPackageName(), null));
                fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(fallback);
                JSObject result = new JSObject();
                result.put("ok", true);
                result.put("opened", true);
                result.put("target", "app");
                call.resolve(result);
                return;
            }
            call.reject("Could not open settings", err);
        }
    }

    // Instance wrapper around the static formatter.
    private String toIsoString(long timestampMs) {
        return toIsoStringStatic(timestampMs);
    }

    // Formats epoch milliseconds as UTC ISO-8601 with milliseconds: 0 gives
    // 1970-01-01T00:00:00.000Z and 1500 gives 1970-01-01T00:00:01.500Z. A new SimpleDateFormat is
    // created on each call because instances are not thread-safe. The method is static and
    // package-visible, so it can be called without a plugin instance.
    static String toIsoStringStatic(long timestampMs) {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        return fmt.format(new Date(timestampMs));
    }

    // Deep-copies a JSONArray into a JSArray, recursing into nested objects and arrays. Other
    // values, including JSONObject.NULL, are added unchanged. A null source yields an empty array.
    private static JSArray toJsArray(JSONArray source) {
        JSArray arr = new JSArray();
        if (source == null) return arr;
        for (int i = 0; i < source.length(); i++) {
            Object value = source.opt(i);
            if (value instanceof JSONObject) {
                arr.put(toJsObject((JSONObject) value));
            } else if (value instanceof JSONArray) {
                arr.put(toJsArray((JSONArray) value));
            } else {
                arr.put(value);
            }
        }
        return arr;
    }

    // Same conversion for objects, key by key, using toJsArray for nested arrays. A null source
    // gives an empty object.
    private static JSObject toJsObject(JSONObject source) {
        JSObject out = new JSObject();
        if (source == null) return out;
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = source.opt(key);
            if (value instanceof JSONObject) {
                out.put(key, toJsObject((JSONObject) value));
            } else if (value instanceof JSONArray) {
                out.put(key, toJsArray((JSONArray) value));
            } else {
                out.put(key, value);
            }
        }
        return out;
    }
}
