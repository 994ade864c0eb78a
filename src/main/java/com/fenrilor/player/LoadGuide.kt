package com.fenrilor.player

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Loads the program guide from the given URLs for the current channel list and returns null on error. */
internal class LoadGuide(
    private val ctx: Context,
    private val urls: List<String>,
    private val channels: MutableState<List<Channel>>,
) : suspend (CoroutineScope) -> Epg.Guide? {
    override suspend fun invoke(scope: CoroutineScope): Epg.Guide? = try {
        Epg.load(ctx, urls, channels.value)
    } catch (e: Exception) {
        null
    }
}
