package com.fenrilor.player

import kotlinx.coroutines.CoroutineScope

internal class FetchPlaylist(
    private val fin: String,
) : suspend (CoroutineScope) -> String? {

    override suspend fun invoke(scope: CoroutineScope): String? =
        try { PlaylistStore.fetch(fin) } catch (_: Exception) { null }
}
