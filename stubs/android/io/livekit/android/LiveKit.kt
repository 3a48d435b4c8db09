/*
 * Stand-in for the LiveKit Android SDK, which needs Android-native WebRTC and a LiveKit media
 * server, neither of which runs here. Only the members NativeVoicePlugin calls.
 */
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room

object LiveKit {
    fun create(appContext: Context): Room = Room()
}
