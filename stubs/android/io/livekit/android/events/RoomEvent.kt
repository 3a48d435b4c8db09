/*
 * Stand-in for the LiveKit Android SDK's room events (see LiveKit.kt).
 */
package io.livekit.android.events

import io.livekit.android.room.RemoteParticipant
import io.livekit.android.room.Room
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

sealed class RoomEvent(val room: Room) {
    class Connected(room: Room) : RoomEvent(room)
    class Disconnected(room: Room, val reason: String) : RoomEvent(room)
    class ParticipantConnected(room: Room, val participant: RemoteParticipant) : RoomEvent(room)
    class ParticipantDisconnected(room: Room, val participant: RemoteParticipant) : RoomEvent(room)
}

/** The room's event stream; collectors see the events emitted after they subscribed. */
class RoomEventStream {
    private val flow = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 64)
    val events: SharedFlow<RoomEvent> get() = flow

    internal fun emit(event: RoomEvent) {
        flow.tryEmit(event)
    }
}
