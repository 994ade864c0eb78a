package com.fenrilor.player

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

/**
 * При уходе с экрана просмотра сообщает MainActivity, что просмотр окончен.
 */
class ActivityWatchDisposable(private val ctx: Context) : DisposableEffectResult {
    /**
     * Only a MainActivity context is notified; any other Context is ignored.
     */
    override fun dispose() {
        (ctx as? MainActivity)?.watchActive = false
    }
}
