package com.fenrilor.player

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/** Checks the health of a stream and limits parallel checks using a semaphore. */
internal class CheckHealth(
    private val sem: Semaphore,
    private val ch: Channel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        sem.withPermit {
            streamHealth[ch.url] = checkStream(ch)
        }
    }
}
