/*
 * Stops the watch screen's player callbacks and pending watchdog work when the composition leaves
 * it.
 */
package com.fenrilor.player

import android.os.Handler
import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlin.jvm.internal.Ref

/** Снимает Player.Listener при выходе с Watch и «гасит» watchdog alive-флагом + очисткой очереди. */
class WatchListenerDisposable(
    private val alive: Ref.BooleanRef,
    private val watchdog: Handler,
    private val player: ExoPlayer,
    private val listener: WatchPlayerListener,
) : DisposableEffectResult {
    override fun dispose() {
        // Clearing alive first makes any in-flight sniff result drop itself; null removes every
        // pending watchdog callback and message.
        alive.element = false
        watchdog.removeCallbacksAndMessages(null)
        player.removeListener(listener)
    }
}
