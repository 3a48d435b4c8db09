/*
 * Connects a web layer, through a Capacitor plugin, to a native LiveKit voice room on Android, and
 * also controls the device audio mode and audio focus around the call. Plugin methods called from
 * JavaScript launch coroutines on one main-thread scope. Join, leave and mute take a single mutex,
 * so they read and change the shared lifecycle fields one at a time. A join moves idle →
 * connecting → connected: it prepares the audio route, creates and connects a room, starts
 * collecting its events and enables the microphone. A leave moves to disconnecting and back to
 * idle, tearing all of that down in reverse. Transitions and room events are pushed to listeners
 * as "nativeVoiceStateChanged" snapshots tagged with a join attempt number.
 */
package ee.telvidor.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log

import androidx.core.content.ContextCompat

import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

import io.livekit.android.LiveKit
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@CapacitorPlugin(name = "NativeVoice")
class NativeVoicePlugin : Plugin() {
    /**
     * Every log line uses this tag and a key=value layout, with event= first.
     */
    private val tag = "MOTA_NATIVE_VOICE"
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others, such as the room event
     * collector. Main.immediate runs the launched blocks on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Held for the whole of a join or leave, across connect() and the 350 ms delay, so a second
     * call waits until the first has finished. The Mutex is not reentrant, so code that already
     * holds it must call leaveNativeVoiceLocked rather than leaveNativeVoice.
     */
    private val lifecycleMutex = Mutex()
    /**
     * Assigned before connect() and cleared at the very start of a leave. It is null whenever no
     * room is being set up or used.
     */
    private var room: Room? = null
    private var roomEventsJob: Job? = null
    /**
     * Becomes true only after connect and microphone enable have both succeeded. Snapshots report
     * it as "active".
     */
    private var voiceActive = false
    private var muted = false
    private var audioManager: AudioManager? = null
    private var scoStartRequested = false
    /**
     * The mode in force before the first prepareAudioRoute. previousModeSaved stops a second
     * prepare from overwriting it with MODE_IN_COMMUNICATION, and releaseAudioRoute clears that
     * flag after restoring the mode.
     */
    private var previousAudioMode = AudioManager.MODE_NORMAL
    private var previousModeSaved = false
    /**
     * Holds one of "idle", "connecting", "connected" or "disconnecting". "failed" is only
     * published to listeners and is never stored here.
     */
    private var lifecycleState = "idle"
    private var activeRoomName = ""
    /**
     * Increases on every join that gets the lock, including duplicate, busy and rejected joins. It
     * is also the default attempt id in setState and stateObject.
     */
    private var joinAttemptId = 0
    /**
     * Includes the local participant, so it is remoteParticipantCount + 1 while a room is in use.
     */
    private var participantCount = 0
    private var remoteParticipantCount = 0
    /**
     * The two flags together track the microphone. micStartRequested is set before
     * setMicrophoneEnabled(true) and micEnabled only after it returns. Both true means the
     * microphone is on.
     */
    private var micStartRequested = false
    private var micEnabled = false
    /**
     * Set by a leave with one of the pause reasons, and cleared only by the next join or
     * permission failure.
     */
    private var pausedForPhoneCall = false
    /**
     * True only when the focus request was granted. abandonAudioFocus does nothing while it is
     * false.
     */
    private var audioFocusRequested = false
    private var audioFocusRequest: AudioFocusRequest? = null
    /**
     * Only reports focus changes and does not mute or leave. It sends two strings. For example,
     * AUDIOFOCUS_LOSS_TRANSIENT gives event "audio_focus_loss" with reason
     * "audio_focus_loss_transient". Any unlisted code gives event "audio_focus_change" and reason
     * "audio_focus_" followed by the integer.
     */
    private val audioFocusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        val event =
            when (focusChange) {
                AudioManager.AUDIOFOCUS_GAIN -> "audio_focus_gain"
                AudioManager.AUDIOFOCUS_LOSS,
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
                -> "audio_focus_loss"
                else -> "audio_focus_change"
            }
        Log.i(tag, "event=$event lifecycleState=$lifecycleState attemptId=$joinAttemptId pausedForPhoneCall=$pausedForPhoneCall micEnabled=$micEnabled")
        val reason =
            when (focusChange) {
                AudioManager.AUDIOFOCUS_GAIN -> "audio_focus_gain"
                AudioManager.AUDIOFOCUS_LOSS -> "audio_focus_loss"
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> "audio_focus_loss_transient"
                else -> "audio_focus_$focusChange"
            }
        // Runs outside the mutex, so the snapshot shows whatever the fields hold at that moment,
        // tagged with the latest attempt id.
        notifyListeners("nativeVoiceStateChanged", stateObject(event, activeRoomName, reason, joinAttemptId))
    }

    override fun load() {
        super.load()
        // Stays null if the service is missing. The audio route helpers then return at once, and
        // joins proceed without mode or focus changes.
        audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    }

    /**
     * super.handleOnDestroy() runs straight away, while the launched leave is still waiting for
     * the lock or tearing down.
     */
    override fun handleOnDestroy() {
        // The scope is cancelled only once the leave has finished, so a join holding the lock is
        // not cut short and the disconnect, the 350 ms wait and the audio release all run.
        scope.launch {
            try {
                leaveNativeVoice("plugin_destroy")
            } finally {
                scope.cancel()
            }
        }
        super.handleOnDestroy()
    }

    @PluginMethod
    fun isAvailable(call: PluginCall) {
        // Always reports available, together with the device SDK level, without checking
        // permission or network.
        call.resolve(
            JSObject().apply {
                put("available", true)
                put("sdk", Build.VERSION.SDK_INT)
            },
        )
    }

    @PluginMethod
    fun openSettings(call: PluginCall) {
        // Targets this app's own details screen in system settings. Any exception from
        // startActivity rejects with "open_settings_failed".
        val intent =
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null)).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

        try {
            context.startActivity(intent)
            call.resolve(
                JSObject().apply {
                    put("ok", true)
                    put("opened", true)
                    put("target", "app")
                },
            )
        } catch (error: Exception) {
            call.reject("open_settings_failed", error)
        }
    }

    /**
     * Validates input synchronously, then does the rest under the mutex. The call is settled
     * exactly once on each branch: resolved as duplicate, rejected as busy or failed, or resolved
     * as connected.
     */
    @PluginMethod
    fun joinVoice(call: PluginCall) {
        val url = call.getString("url").orEmpty()
        val token = call.getString("token").orEmpty()
        val displayRoomName = call.getString("roomName").orEmpty()
        // Empty or whitespace-only input is rejected before any state changes.
        if (url.isBlank() || token.isBlank()) {
            call.reject("missing_url_or_token")
            return
        }

        scope.launch {
            lifecycleMutex.withLock {
                // The id is taken inside the lock, so concurrent joins get distinct, increasing
                // ids in lock order.
                val attemptId = joinAttemptId + 1
                joinAttemptId = attemptId
                try {
                    when {
                        // An active join or connection is kept. Given active room "A", a join for
                        // "A" or for a blank name resolves with "duplicate_join", and a join for
                        // "B" is rejected as busy.
                        lifecycleState == "connecting" || lifecycleState == "connected" -> {
                            if (activeRoomName != displayRoomName && displayRoomName.isNotBlank()) {
                                // Rejected without the leave of the catch block, so the room in
                                // use stays connected.
                                call.reject("native_voice_busy")
                                return@withLock
                            }
                            Log.i(tag, "event=join_duplicate attemptId=$attemptId state=$lifecycleState roomName=$activeRoomName micStartRequested=$micStartRequested micEnabled=$micEnabled")
                            call.resolve(stateObject(lifecycleState, activeRoomName, "duplicate_join", attemptId))
                        }
                        lifecycleState == "disconnecting" -> {
                            // The catch below calls leaveNativeVoiceLocked, which sees
                            // "disconnecting" and returns. Then "failed" is published with this
                            // message.
                            throw IllegalStateException("native_voice_disconnecting")
                        }
                        // Resets the fields and publishes "failed" without touching the room or
                        // the audio route.
                        !hasRecordAudioPermission() -> {
                            Log.w(tag, "event=join_failed attemptId=$attemptId state=$lifecycleState error=microphone_permission_required")
                            lifecycleState = "idle"
                            activeRoomName = ""
                            voiceActive = false
                            muted = false
                            pausedForPhoneCall = false
                            participantCount = 0
                            remoteParticipantCount = 0
                            micStartRequested = false
                            micEnabled = false
                            setState("failed", displayRoomName, "microphone_permission_required", attemptId)
                            call.reject("microphone_permission_required")
                        }
                        else -> {
                            // Fields are reset before the "connecting" snapshot, so listeners do
                            // not see counts or mic flags left from an earlier session.
                            lifecycleState = "connecting"
                            activeRoomName = displayRoomName
                            voiceActive = false
                            muted = false
                            pausedForPhoneCall = false
                            participantCount = 0
                            remoteParticipantCount = 0
                            micStartRequested = false
                            micEnabled = false
                            setState("connecting", displayRoomName, "", attemptId)
                            Log.i(tag, "event=join_start attemptId=$attemptId stateBefore=idle roomName=$displayRoomName")
                            // Sets communication mode and requests focus before the room exists. A
                            // later failure reverses this through the leave in the catch.
                            prepareAudioRoute("join_start")

                            val createdRoom = LiveKit.create(context.applicationContext)
                            // Stored before connect(), so if connect throws, the leave in the
                            // catch can still disconnect and release this room.
                            room = createdRoom
                            // Collection starts before connect(), so Connected and participant
                            // events raised while connecting are counted.
                            startRoomEventCollection(createdRoom, attemptId, displayRoomName)
                            createdRoom.connect(url, token)
                            updateParticipantCounts(createdRoom, "join_connected", attemptId, displayRoomName)
                            // Throws IllegalStateException if permission is missing or enabling
                            // fails, which sends the join to the catch and a full leave.
                            enableMicrophoneOnce(createdRoom, "join_connected", attemptId)
                            // The join is marked connected only after the microphone is on. The
                            // "connected" snapshot therefore shows micEnabled true.
                            muted = false
                            voiceActive = true
                            lifecycleState = "connected"
                            logLiveKitAudioOwner("join_connected", attemptId)
                            setState("connected", displayRoomName, "", attemptId)
                            call.resolve(
                                stateObject("connected", displayRoomName, "", attemptId).apply {
                                    put("ok", true)
                                    put("native", true)
                                    put("roomName", displayRoomName)
                                },
                            )
                        }
                    }
                } catch (error: Exception) {
                    Log.w(tag, "event=join_failed attemptId=$attemptId state=$lifecycleState error=${error.javaClass.simpleName}")
                    // Passes this attempt's id, so listeners first see "disconnected" with the
                    // leave reason and then "failed" with the error message.
                    leaveNativeVoiceLocked("join_failed", attemptId)
                    val message = error.message ?: error.javaClass.simpleName
                    setState("failed", displayRoomName, message, attemptId)
                    call.reject(message)
                }
            }
        }
    }

    @PluginMethod
    fun leaveVoice(call: PluginCall) {
        // A reason of "phone_call_pause", "audio_focus_loss" or "audio_focus_loss_transient" also
        // sets pausedForPhoneCall.
        val reason = call.getString("reason") ?: "voice_stop"
        scope.launch {
            lifecycleMutex.withLock {
                leaveNativeVoiceLocked(reason, joinAttemptId)
                // The leave normally clears activeRoomName, so the resolved snapshot usually
                // carries an empty room name.
                call.resolve(stateObject("disconnected", activeRoomName, reason))
            }
        }
    }

    @PluginMethod
    fun setMuted(call: PluginCall) {
        // A missing value counts as false, so the call unmutes.
        val nextMuted = call.getBoolean("muted") ?: false
        scope.launch {
            lifecycleMutex.withLock {
            try {
                val activeRoom = room
                // With no connected room, only the flag is stored. A join resets muted to false,
                // so the stored value does not carry into the next room.
                if (activeRoom == null || lifecycleState != "connected") {
                    muted = nextMuted
                    call.resolve(stateObject(lifecycleState, activeRoomName, "mute_without_room"))
                    return@withLock
                }

                muted = nextMuted
                // Muting turns the microphone off, and unmuting turns it back on through
                // enableMicrophoneOnce unless it is already on.
                if (nextMuted) {
                    if (micEnabled) {
                        activeRoom.localParticipant.setMicrophoneEnabled(false)
                        micEnabled = false
                        Log.i(tag, "event=mic_disable_mute attemptId=$joinAttemptId")
                    }
                } else if (micStartRequested && micEnabled) {
                    Log.i(tag, "event=mic_unmute_skip attemptId=$joinAttemptId micStartRequested=$micStartRequested micEnabled=$micEnabled")
                } else {
                    // On failure this clears both mic flags and throws. muted is already false at
                    // that point, and the call is rejected.
                    enableMicrophoneOnce(activeRoom, "unmute", joinAttemptId)
                }
                // Labelled from voiceActive rather than lifecycleState. Only the connected path
                // reaches here, where both say connected.
                setState(if (voiceActive) "connected" else "disconnected", activeRoomName, if (nextMuted) "muted" else "unmuted")
                call.resolve(
                    stateObject(if (voiceActive) "connected" else "disconnected", activeRoomName, if (nextMuted) "muted" else "unmuted"),
                )
            } catch (error: Exception) {
                call.reject(error.message ?: error.javaClass.simpleName)
            }
            }
        }
    }

    @PluginMethod
    fun getVoiceState(call: PluginCall) {
        // Reads the fields without the lock, so during a join it can report "connecting" with
        // counts still at zero.
        call.resolve(stateObject(lifecycleState, activeRoomName))
    }

    /**
     * Lock-taking wrapper for callers that do not hold the mutex. It uses the latest attempt id.
     */
    private suspend fun leaveNativeVoice(reason: String) {
        lifecycleMutex.withLock {
            leaveNativeVoiceLocked(reason, joinAttemptId)
        }
    }

    /**
     * The caller must hold lifecycleMutex. The teardown order is: mark disconnecting, detach room
     * and events, mic off, disconnect and release, wait, restore audio, then go idle.
     */
    private suspend fun leaveNativeVoiceLocked(reason: String, attemptId: Int) {
        if (reason == "phone_call_pause" || reason == "audio_focus_loss" || reason == "audio_focus_loss_transient") {
            pausedForPhoneCall = true
        }
        // Nothing to tear down, so flags and counts are cleared and "disconnected" is published.
        // The audio route is left untouched.
        if (lifecycleState == "idle" && room == null) {
            voiceActive = false
            muted = false
            micStartRequested = false
            micEnabled = false
            participantCount = 0
            remoteParticipantCount = 0
            setState("disconnected", activeRoomName, reason, attemptId)
            return
        }

        // Only reached when a join's catch follows a "disconnecting" state. In that case nothing
        // further is torn down.
        if (lifecycleState == "disconnecting") {
            Log.i(tag, "event=leave_duplicate attemptId=$attemptId reason=$reason")
            return
        }

        Log.i(tag, "event=leave_start attemptId=$attemptId reason=$reason stateBefore=$lifecycleState micStartRequested=$micStartRequested micEnabled=$micEnabled")
        // The state and room are cleared before the first suspension point, and events stop before
        // disconnect(). This way the room's own Disconnected event does not publish a participant
        // count update.
        lifecycleState = "disconnecting"
        val oldRoom = room
        room = null
        stopRoomEventCollection()
        voiceActive = false
        muted = false
        try {
            // The microphone is turned off only if it was started. A failure is logged and
            // teardown continues.
            if (micEnabled || micStartRequested) {
                oldRoom?.localParticipant?.setMicrophoneEnabled(false)
            }
        } catch (error: Exception) {
            Log.w(tag, "event=mic_disable_failed reason=$reason error=${error.javaClass.simpleName}")
        }
        micEnabled = false
        micStartRequested = false
        try {
            // Both calls share one try, so an exception from either is logged and teardown
            // continues to the delay and audio release.
            oldRoom?.disconnect()
            oldRoom?.release()
        } catch (error: Exception) {
            Log.w(tag, "event=disconnect_failed reason=$reason error=${error.javaClass.simpleName}")
        }
        // The lock stays held during this wait, so a join issued now starts only after the audio
        // route is released.
        delay(350)
        releaseAudioRoute(reason)
        lifecycleState = "idle"
        participantCount = 0
        remoteParticipantCount = 0
        // Published before activeRoomName is cleared, so the "disconnected" event still names the
        // room being left.
        setState("disconnected", activeRoomName, reason, attemptId)
        activeRoomName = ""
        Log.i(tag, "event=leave_end attemptId=$attemptId reason=$reason stateAfter=$lifecycleState")
    }

    /**
     * Replaces any earlier collector. Handlers run on the main scope without the mutex and update
     * only counts, publishing each change tagged with the join's attempt id and room name.
     */
    private fun startRoomEventCollection(targetRoom: Room, attemptId: Int, roomName: String) {
        stopRoomEventCollection()
        roomEventsJob =
            scope.launch {
                targetRoom.events.events.collect { event ->
                    when (event) {
                        is RoomEvent.ParticipantConnected -> updateParticipantCounts(targetRoom, "remote_participant_joined", attemptId, roomName)
                        is RoomEvent.ParticipantDisconnected -> updateParticipantCounts(targetRoom, "remote_participant_left", attemptId, roomName)
                        is RoomEvent.Connected -> updateParticipantCounts(targetRoom, "room_connected", attemptId, roomName)
                        is RoomEvent.Disconnected -> {
                            // Counts are zeroed directly, because the room may already hold no
                            // participants to count.
                            participantCount = 0
                            remoteParticipantCount = 0
                            Log.i(tag, "event=participant_count_update reason=room_disconnected attemptId=$attemptId roomName=$roomName participantCount=0 remoteParticipantCount=0")
                            setState("participant_count_update", roomName, "room_disconnected", attemptId)
                        }
                        else -> Unit
                    }
                }
            }
    }

    private fun stopRoomEventCollection() {
        roomEventsJob?.cancel()
        roomEventsJob = null
    }

    /**
     * For example, 2 remote participants during connecting or connected give
     * remoteParticipantCount 2 and participantCount 3. participantCount is 0 once idle and
     * inactive.
     */
    private fun updateParticipantCounts(targetRoom: Room, reason: String, attemptId: Int, roomName: String) {
        val remoteCount = targetRoom.remoteParticipants.size
        remoteParticipantCount = remoteCount
        participantCount = if (lifecycleState == "idle" && !voiceActive) 0 else remoteCount + 1
        Log.i(tag, "event=participant_count_update reason=$reason attemptId=$attemptId roomName=$roomName participantCount=$participantCount remoteParticipantCount=$remoteParticipantCount")
        setState("participant_count_update", roomName, reason, attemptId)
    }

    /**
     * Lists the local participant first, then the remote participants. Missing identity, name or
     * metadata become "". The list is empty when there is no room or when idle and inactive.
     */
    private fun participantListObject(): JSArray {
        val participants = JSArray()
        val activeRoom = room ?: return participants
        if (lifecycleState == "idle" && !voiceActive) return participants
        participants.put(
            JSObject().apply {
                put("identity", activeRoom.localParticipant.identity?.value ?: "")
                put("name", activeRoom.localParticipant.name ?: "")
                put("metadata", activeRoom.localParticipant.metadata ?: "")
                put("isLocal", true)
            },
        )
        activeRoom.remoteParticipants.values.forEach { participant ->
            participants.put(
                JSObject().apply {
                    put("identity", participant.identity?.value ?: "")
                    put("name", participant.name ?: "")
                    put("metadata", participant.metadata ?: "")
                    put("isLocal", false)
                },
            )
        }
        return participants
    }

    private fun hasRecordAudioPermission(): Boolean {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Skips when the microphone is already on. Otherwise it checks permission, marks the start,
     * and sets micEnabled only after success. Any failure resets both flags and throws
     * IllegalStateException with "microphone_permission_required" or "microphone_enable_failed".
     */
    private suspend fun enableMicrophoneOnce(targetRoom: Room, reason: String, attemptId: Int) {
        if (micStartRequested && micEnabled) {
            Log.i(tag, "event=mic_enable_skip attemptId=$attemptId reason=$reason micStartRequested=$micStartRequested micEnabled=$micEnabled")
            return
        }
        if (!hasRecordAudioPermission()) {
            micStartRequested = false
            micEnabled = false
            Log.w(tag, "event=mic_permission_required attemptId=$attemptId reason=$reason")
            throw IllegalStateException("microphone_permission_required")
        }

        micStartRequested = true
        Log.i(tag, "event=mic_enable_start attemptId=$attemptId reason=$reason")
        try {
            targetRoom.localParticipant.setMicrophoneEnabled(true)
        } catch (error: Throwable) {
            micStartRequested = false
            micEnabled = false
            Log.w(tag, "event=mic_enable_failed attemptId=$attemptId reason=$reason error=${error.javaClass.simpleName}")
            throw IllegalStateException("microphone_enable_failed")
        }
        micEnabled = true
        Log.i(tag, "event=mic_enable_end attemptId=$attemptId reason=$reason micStartRequested=$micStartRequested micEnabled=$micEnabled")
    }

    /**
     * Saves the original mode once, switches to communication mode and requests focus. The
     * Bluetooth lookup and speakerphone reads feed only the log line, and no output device is
     * selected here.
     */
    private fun prepareAudioRoute(reason: String) {
        val manager = audioManager ?: return
        val bluetoothDevice = findBluetoothDevice(manager)
        val hasBluetooth = bluetoothDevice != null

        val speakerphoneBefore = manager.isSpeakerphoneOn
        if (!previousModeSaved) {
            previousAudioMode = manager.mode
            previousModeSaved = true
        }
        manager.mode = AudioManager.MODE_IN_COMMUNICATION
        requestAudioFocus(manager)

        Log.i(
            tag,
            "event=route reason=$reason sdk=${Build.VERSION.SDK_INT} mode=${manager.mode} " +
                "bluetooth=$hasBluetooth selectedDevice=${describeDevice(bluetoothDevice)} " +
                "speakerphoneBefore=$speakerphoneBefore speakerphoneAfter=${manager.isSpeakerphoneOn} " +
                "scoStartRequested=$scoStartRequested audioOwner=livekit_audioswitch devices=${describeDevices(manager)}",
        )
    }

    private fun releaseAudioRoute(reason: String) {
        val manager = audioManager ?: return
        // Focus is abandoned before the mode is restored. The saved flag is cleared even if
        // restoring fails, so the next join saves the mode afresh.
        scoStartRequested = false
        abandonAudioFocus(manager)
        if (previousModeSaved) {
            try {
                manager.mode = previousAudioMode
            } catch (error: Exception) {
                Log.w(tag, "event=mode_restore_failed reason=$reason error=${error.javaClass.simpleName}")
            }
        }
        previousModeSaved = false
        Log.i(tag, "event=route_release reason=$reason mode=${manager.mode} speakerphoneOn=${manager.isSpeakerphoneOn}")
    }

    /**
     * Asks for transient focus for voice communication. API 26+ builds an AudioFocusRequest and
     * keeps it for abandoning. Older versions use the stream-based call. A denied request leaves
     * the flag false, so the next prepare asks again.
     */
    private fun requestAudioFocus(manager: AudioManager) {
        if (audioFocusRequested) return
        try {
            val result =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val attributes =
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build()
                    val request =
                        AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                            .setAudioAttributes(attributes)
                            .setAcceptsDelayedFocusGain(false)
                            .setOnAudioFocusChangeListener(audioFocusChangeListener)
                            .build()
                    audioFocusRequest = request
                    manager.requestAudioFocus(request)
                } else {
                    manager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                }
            audioFocusRequested = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
            Log.i(tag, "event=focus_request granted=$audioFocusRequested result=$result")
        } catch (error: Exception) {
            Log.w(tag, "event=focus_request_failed error=${error.javaClass.simpleName}")
        }
    }

    /**
     * Uses the stored request on API 26+ and the listener form otherwise. Both fields are cleared
     * even when abandoning throws.
     */
    private fun abandonAudioFocus(manager: AudioManager) {
        if (!audioFocusRequested) return
        try {
            val request = audioFocusRequest
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && request != null) {
                manager.abandonAudioFocusRequest(request)
            } else {
                @Suppress("DEPRECATION")
                manager.abandonAudioFocus(audioFocusChangeListener)
            }
        } catch (error: Exception) {
            Log.w(tag, "event=focus_abandon_failed error=${error.javaClass.simpleName}")
        }
        audioFocusRequested = false
        audioFocusRequest = null
    }

    /**
     * Logs only. A missing AudioManager shows as mode -1 and speakerphoneOn false.
     */
    private fun logLiveKitAudioOwner(reason: String, attemptId: Int) {
        val manager = audioManager
        Log.i(tag, "event=audio_owner reason=$reason attemptId=$attemptId lifecycleState=$lifecycleState micStartRequested=$micStartRequested micEnabled=$micEnabled audioOwner=livekit_audioswitch mode=${manager?.mode ?: -1} speakerphoneOn=${manager?.isSpeakerphoneOn ?: false}")
    }

    /**
     * API 31+ lists communication devices, and older versions list all outputs. The first
     * Bluetooth entry wins, or null if there is none.
     */
    private fun findBluetoothDevice(manager: AudioManager): AudioDeviceInfo? {
        val devices =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                manager.availableCommunicationDevices
            } else {
                manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).toList()
            }
        return devices.firstOrNull { it.isBluetoothDevice() }
    }

    /**
     * Builds one entry per device with type name, direction and Bluetooth flag, used only inside
     * the route log line.
     */
    private fun describeDevices(manager: AudioManager): JSArray {
        val devices =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                manager.availableCommunicationDevices
            } else {
                manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).toList()
            }
        val items = JSArray()
        devices.forEach { device ->
            items.put(
                JSObject().apply {
                    put("type", deviceTypeName(device.type))
                    put("isSink", device.isSink)
                    put("isSource", device.isSource)
                    put("bluetooth", device.isBluetoothDevice())
                },
            )
        }
        return items
    }

    /**
     * TYPE_BLE_HEADSET is checked only on API 31+, where the constant exists. Earlier versions
     * count SCO and A2DP only.
     */
    private fun AudioDeviceInfo.isBluetoothDevice(): Boolean {
        return type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
            type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && type == AudioDeviceInfo.TYPE_BLE_HEADSET)
    }

    private fun describeDevice(device: AudioDeviceInfo?): String {
        // No device gives an empty string in the log.
        if (device == null) return ""
        return deviceTypeName(device.type)
    }

    /**
     * A type not listed here gives "TYPE_" followed by its integer, so logs stay readable for any
     * device.
     */
    private fun deviceTypeName(type: Int): String {
        return when (type) {
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "BLUETOOTH_SCO"
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "BLUETOOTH_A2DP"
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "BUILTIN_SPEAKER"
            AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "BUILTIN_EARPIECE"
            AudioDeviceInfo.TYPE_WIRED_HEADSET -> "WIRED_HEADSET"
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "WIRED_HEADPHONES"
            AudioDeviceInfo.TYPE_USB_HEADSET -> "USB_HEADSET"
            else -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && type == AudioDeviceInfo.TYPE_BLE_HEADSET) "BLE_HEADSET" else "TYPE_$type"
        }
    }

    /**
     * The default attemptId is read at call time, so it is the latest join's id unless a caller
     * passes its own.
     */
    private fun setState(
        state: String,
        roomName: String = "",
        reason: String = "",
        attemptId: Int = joinAttemptId,
    ) {
        notifyListeners("nativeVoiceStateChanged", stateObject(state, roomName, reason, attemptId))
    }

    /**
     * "ok" is false only when state is "failed". "state" is the event label passed in, while
     * "lifecycleState" is the stored field, so the two can differ, as in
     * "participant_count_update" alongside "connected".
     */
    private fun stateObject(
        state: String,
        roomName: String = "",
        reason: String = "",
        attemptId: Int = joinAttemptId,
    ): JSObject {
        return JSObject().apply {
            put("state", state)
            put("ok", state != "failed")
            put("native", true)
            put("active", voiceActive)
            put("muted", muted)
            put("roomName", roomName)
            put("reason", reason)
            put("sdk", Build.VERSION.SDK_INT)
            put("lifecycleState", lifecycleState)
            put("joinAttemptId", attemptId)
            put("micStartRequested", micStartRequested)
            put("micEnabled", micEnabled)
            put("pausedForPhoneCall", pausedForPhoneCall)
            put("participantCount", participantCount)
            put("remoteParticipantCount", remoteParticipantCount)
            put("participants", participantListObject())
        }
    }
}
