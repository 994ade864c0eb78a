/*
 * Reads a file the user picked, given as a content URI, as UTF-8 text and hands it to applyRaw, or
 * sets an error message when it cannot be read. The busy flag is true only while the read runs on
 * the IO dispatcher.
 */
package com.fenrilor.player

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ReadPickedFile(
    private val uri: Uri,
    private val busyDelegate: MutableState<Boolean>,
    private val ctx: Context,
    private val errorDelegate: MutableState<String?>,
    private val channelsDelegate: MutableState<List<Channel>>,
    private val selectedGroupDelegate: MutableState<String>,
    private val screenDelegate: MutableState<Screen>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        busyDelegate.value = true
        val text = withContext(Dispatchers.IO) {
            try {
                // A null stream from the resolver ends up the same as a thrown exception: text
                // stays null and the error path runs. The whole file is read into memory at once.
                ctx.contentResolver.openInputStream(uri)?.use { it.readBytes().toString(Charsets.UTF_8) }
            } catch (e: Exception) {
                null
            }
        }
        // Busy is cleared before either branch, so the flag is reset after a failed read as well
        // as after a successful one.
        busyDelegate.value = false
        if (text == null) {
            errorDelegate.value = "Не удалось прочитать файл."
        } else {
            applyRaw(ctx, errorDelegate, channelsDelegate, selectedGroupDelegate, screenDelegate, "file:${uri.lastPathSegment ?: "playlist"}", "Файл плейлиста", text)
        }
    }
}
