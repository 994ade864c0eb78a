package com.fenrilor.player

import android.content.Context
import kotlinx.coroutines.CoroutineScope

/** Reads the stored guide (tvg) URLs from the playlist store. */
internal class ReadGuideUrls(
    private val ctx: Context,
) : suspend (CoroutineScope) -> List<String> {
    override suspend fun invoke(scope: CoroutineScope): List<String> = PlaylistStore.tvgUrls(ctx)
}
