/*
 * Stand-in for the LiveKit Android SDK's Room (see LiveKit.kt). connect accepts a ws(s) or
 * http(s) URL with a host and a non-blank token and then emits Connected; disconnect emits
 * Disconnected, as does release. No media flows and no remote participant ever joins.
 */
package io.livekit.android.room

import android.net.Uri
import android.util.Base64
import io.livekit.android.events.RoomEvent
import io.livekit.android.events.RoomEventStream
import org.json.JSONObject

class Room internal constructor() {
    val events = RoomEventStream()
    val remoteParticipants: Map<String, RemoteParticipant> = LinkedHashMap()
    val localParticipant = LocalParticipant(this)
    var connected = false
        private set

    suspend fun connect(url: String, token: String) {
        val uri = Uri.parse(url.trim())
        require(uri.scheme?.lowercase() in setOf("ws", "wss", "http", "https") && !uri.host.isNullOrBlank()) { "invalid_url" }
        require(token.isNotBlank()) { "invalid_token" }
        localParticipant.identity = tokenIdentity(token)?.let { Participant.Identity(it) }
        connected = true
        events.emit(RoomEvent.Connected())
    }

    fun disconnect() {
        if (!connected) return
        connected = false
        localParticipant.microphoneEnabled = false
        events.emit(RoomEvent.Disconnected())
    }

    /** Disconnects for good; the room is not used again. */
    fun release() {
        disconnect()
    }

    /** The participant identity is the "sub" claim of an access token in JWT form. */
    private fun tokenIdentity(token: String): String? {
        val parts = token.split('.')
        if (parts.size != 3) return null
        return try {
            val payload = String(Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP), Charsets.UTF_8)
            JSONObject(payload).optString("sub").ifBlank { null }
        } catch (error: Exception) {
            null
        }
    }
}

open class Participant {
    @JvmInline
    value class Identity(val value: String)

    var identity: Identity? = null
        internal set
    var name: String? = null
        internal set
    var metadata: String? = null
        internal set
}

class LocalParticipant internal constructor(private val room: Room) : Participant() {
    var microphoneEnabled = false
        internal set

    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean {
        check(room.connected || !enabled) { "room_not_connected" }
        microphoneEnabled = enabled
        return true
    }
}

class RemoteParticipant internal constructor() : Participant()
