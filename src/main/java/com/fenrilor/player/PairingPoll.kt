package com.fenrilor.player

import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.atomic.AtomicReference

/** Polls the pairing room for events newer than [after]; returns null when the request fails. */
internal class PairingPoll(
    private val pairCode: String,
    private val after: AtomicReference<Long?>,
) : suspend (CoroutineScope) -> String? {
    override suspend fun invoke(scope: CoroutineScope): String? = try {
        PlaylistStore.fetch("$relayBase/poll?room=$pairCode&after=${after.get()}&_=${System.currentTimeMillis()}")
    } catch (e: Exception) {
        null
    }
}
