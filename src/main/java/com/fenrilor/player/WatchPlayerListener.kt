/*
 * Reacts to player state and errors on the watch screen and tries to recover a stream in
 * escalating steps before handing off to giveUp. State is shared with its creator through Ref and
 * MutableState holders. Counters and one-shot flags limit each recovery path, status carries the
 * text shown to the user, and alive tells late background results whether the screen still exists.
 * MIME sniffing runs on its own thread and posts its result back to the main looper.
 */
package com.fenrilor.player

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import kotlin.jvm.internal.Ref

class WatchPlayerListener internal constructor(
    private val behind: Ref.IntRef,
    private val nearLive: Ref.BooleanRef,
    private val player: ExoPlayer,
    private val sniffed: Ref.BooleanRef,
    private val retried: Ref.BooleanRef,
    private val status: MutableState<String>,
    private val cleanUrl: String,
    private val msf: DefaultMediaSourceFactory,
    private val watchdog: Handler,
    private val reopenNearLive: Ref.ObjectRef<() -> Unit>,
    private val ua: String,
    private val extra: Map<String, String>,
    private val alive: Ref.BooleanRef,
    private val alts: List<Channel>,
    private val srcIdx: MutableState<Int>,
) : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) {
        if (state == Player.STATE_READY) {
            // Durations are in milliseconds. A non-live item lasting 1 ms to 5 minutes, e.g.
            // 120000, is treated as a provider stub. Live items and unknown (negative) durations
            // clear the status.
            val s = when {
                player.isCurrentMediaItemLive -> ""
                player.duration in 1..300000 -> "Похоже, канал закрыт в вашем регионе (заглушка провайдера)"
                else -> ""
            }
            status.value = s
            // Reaching READY re-arms the one-time generic retry below, so each later failure gets
            // one more reopen.
            retried.element = false
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        // BEHIND_LIVE_WINDOW (1002): отстали от живого края. Сначала мягко перематываем к краю;
        // со второго раза подряд — ОДИН РАЗ полностью переоткрываем поток у живого края.
        if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
            status.value = "Переподключение…"
            behind.element += 1
            // On the first error behind becomes 1, and the player seeks and prepares. On the
            // second, behind is 2 and nearLive is still false, so one full reopen follows. Any
            // later one, with nearLive already set, falls back to seek and prepare.
            if (behind.element >= 2 && !nearLive.element) {
                nearLive.element = true
                // ОДИН полный re-open у живого края; если открыть не удалось — сдаёмся.
                try { open(cleanUrl, nearLive, player, msf, watchdog, reopenNearLive) } catch (e: Exception) {
                    giveUp(alts, cleanUrl, srcIdx, status, alive, error.errorCodeName)
                }
            } else {
                player.seekToDefaultPosition()
                player.prepare()
            }
            return
        }
        // Формат не опознан → один раз определяем MIME потока и переоткрываем с ним.
        if (error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED && !sniffed.element) {
            sniffed.element = true
            status.value = "Определение формата…"
            // The network probe runs off the main thread; its result is posted back to the main
            // looper.
            Thread {
                val mime = sniffStreamMime(cleanUrl, ua, extra)
                Handler(Looper.getMainLooper()).post {
                    // The screen may be gone by now, since WatchListenerDisposable clears alive,
                    // so the result is dropped.
                    if (!alive.element) return@post
                    if (mime != null) {
                        try {
                            open(
                                cleanUrl,
                                nearLive,
                                player,
                                msf,
                                watchdog,
                                reopenNearLive,
                                mime
                            )
                        } catch (e: Exception) {
                            giveUp(
                                alts,
                                cleanUrl,
                                srcIdx,
                                status,
                                alive,
                                error.errorCodeName
                            )
                        }
                    } else {
                        giveUp(alts, cleanUrl, srcIdx, status, alive, error.errorCodeName)
                    }
                }
            }.start()
            return
        }
        // Any other error gets one plain reopen. A second failure before READY resets retried goes
        // to giveUp, as does a reopen that throws.
        if (!retried.element) {
            retried.element = true
            status.value = "Переподключение…"
            try {
                open(cleanUrl, nearLive, player, msf, watchdog, reopenNearLive)
            } catch (e: Exception) {
                giveUp(alts, cleanUrl, srcIdx, status, alive, error.errorCodeName)
            }
        } else {
            giveUp(alts, cleanUrl, srcIdx, status, alive, error.errorCodeName)
        }
    }
}
