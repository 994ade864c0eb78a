/*
 * Pushes the current channel names to the relay room without an index; it blocks, so App launches
 * it on IO.
 */
package com.fenrilor.player

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Sends the current channel list to the remote. */
internal class PushChannels(
    private val remoteCode: String,
    private val channels: MutableState<List<Channel>>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        pushRemoteState(remoteCode, channels.value, null)
    }
}
