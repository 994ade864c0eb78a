/*
 * Downloads a playlist and turns any exception into null, which loadUrl reports as its load error.
 */
package com.fenrilor.player

import kotlinx.coroutines.CoroutineScope

internal class FetchPlaylist(
    private val url: String,
) : suspend (CoroutineScope) -> String? {

    override suspend fun invoke(scope: CoroutineScope): String? =
        try { PlaylistStore.fetch(url) } catch (_: Exception) { null }
}
