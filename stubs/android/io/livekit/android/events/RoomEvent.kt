/*
 * Stand-in for the LiveKit Android SDK's room events (see LiveKit.kt).
 */
package io.livekit.android.events

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

sealed class RoomEvent {
    class Connected : RoomEvent()
    class Disconnected : RoomEvent()
    class ParticipantConnected : RoomEvent()
    class ParticipantDisconnected : RoomEvent()
}

/** The room's event stream; collectors see the events emitted after they subscribed. */
class RoomEventStream {
    private val flow = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 64)
    val events: SharedFlow<RoomEvent> get() = flow

    internal fun emit(event: RoomEvent) {
        flow.tryEmit(event)
    }
}
