package com.fenrilor.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/** Освобождает плеер при уходе с экрана. */
class PlayerReleaseDisposable(private val player: ExoPlayer) : DisposableEffectResult {
    /**
     * A released player cannot be prepared again; watching again needs a new ExoPlayer.
     */
    override fun dispose() { player.release()
    }
}
