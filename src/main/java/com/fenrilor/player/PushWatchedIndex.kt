package com.fenrilor.player

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Sends the index of the chosen channel to the remote, if it is in the list. */
internal class PushWatchedIndex(
    private val ch: Channel,
    private val remoteCode: String,
    private val channels: MutableState<List<Channel>>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val i = channels.value.indexOf(ch)
        if (i >= 0) pushRemoteState(remoteCode, null, i)
    }
}
