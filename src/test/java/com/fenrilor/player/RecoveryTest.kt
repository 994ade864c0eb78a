/*
 * Tests playback recovery. It checks that a stream with no extension is sniffed and then plays,
 * that a failing source is reopened once before the next source with the same name is tried, and
 * that an error is shown once no source is left. It also calls WatchPlayerListener's error
 * branches directly with a real ExoPlayer and a main-looper watchdog handler.
 */
package com.fenrilor.player

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlin.jvm.internal.Ref
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class RecoveryTest : AppTest() {
    /**
     * Counts only requests sent with the player's User-Agent, so other requests to the same path
     * are left out.
     */
    private fun playerHits(path: String) = requests.count { it.path == path && it.getHeader("User-Agent") == "FenriLor-Player" }

    private fun watch(name: String) = rule.onAllNodesWithText(name)[0].performClick()

    @Test fun unknownContainerIsSniffedAndPlays() {
        serveHls()
        store(playlist("Без расширения" to "/hls/live"))
        start()
        waitText("Без расширения")
        watch("Без расширения")
        // Segment requests only follow once the extension-less playlist has been recognised and
        // played.
        until("HLS segments, after the sniff") { hits("/hls/seg.aac") > 0 }
    }

    @Test fun failingSourceIsReopenedOnceThenTheNextSourceThenTheError() {
        serveHls()
        // Two channels share the name Спорт, and the second one serves as the next source for the
        // first.
        store(playlist("Спорт" to "/bad", "Спорт" to "/hls/live.m3u8", "Пусто" to "/gone"))
        start()
        waitText("Пусто")
        watch("Спорт")
        until("the second source") { hits("/hls/seg.aac") > 0 }
        // two opens, each with ExoPlayer's own four tries
        assertEquals(2 * 4, playerHits("/bad"))
        watch("Пусто")
        // The error message contains the name of the playback error code.
        waitText("Канал недоступен (ERROR_CODE_IO_BAD_HTTP_STATUS)")
        assertEquals(2 * 4, playerHits("/gone"))
    }

    @Test fun listenerBranches() {
        serveHls()
        // The request is never answered, so the stream stays in buffering.
        served["/stuck"] = { MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE) }
        val player = ExoPlayer.Builder(ApplicationProvider.getApplicationContext()).build()
        val msf = DefaultMediaSourceFactory(DefaultHttpDataSource.Factory().setUserAgent("FenriLor-Player"))
        val nearLive = Ref.BooleanRef()
        val alive = Ref.BooleanRef().apply { element = true }
        val status = mutableStateOf("")
        val watchdog = Handler(Looper.getMainLooper())
        val reopen = Ref.ObjectRef<() -> Unit>()
        val url = url("/hls/live")
        // The listener starts with alive set to true and a one-channel list whose URL is the live
        // HLS playlist.
        val listener = WatchPlayerListener(Ref.IntRef(), nearLive, player, Ref.BooleanRef(), Ref.BooleanRef(), status, url,
            msf, watchdog, reopen, "FenriLor-Player", emptyMap(), alive, listOf(Channel("A", null, null, null, url)), mutableStateOf(0))
        // behind the live window: a seek to the live edge first, one full reopen the second time, then seeks again
        val behind = PlaybackException("behind", null, PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW)
        // The first behind-live-window error shows the reconnect status and sets no new media
        // item.
        listener.onPlayerError(behind)
        assertEquals("Переподключение…", status.value)
        assertEquals(0, player.mediaItemCount)
        // The second error sets nearLive and reopens the URL as the current media item.
        listener.onPlayerError(behind)
        assertTrue(nearLive.element)
        assertEquals(url, player.currentMediaItem!!.localConfiguration!!.uri.toString())
        // Cleared so that the check after the third error sees whether anything was reopened.
        player.clearMediaItems()
        listener.onPlayerError(behind)
        assertEquals(0, player.mediaItemCount)
        // after the screen is left, a sniffed type reopens nothing
        alive.element = false
        listener.onPlayerError(PlaybackException("format", null, PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED))
        assertEquals("Определение формата…", status.value)
        until("the sniff") { hits("/hls/live") > 0 }
        // Gives the sniff time to finish and post its result, then runs it. Because alive is
        // false, nothing is opened and the status stays the same.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, player.mediaItemCount)
        assertEquals("Определение формата…", status.value)
        // the watchdog reopens a stream still buffering after 15 s, once
        val stuck = Ref.BooleanRef()
        open(url("/stuck"), stuck, player, msf, watchdog, reopen)
        // At 14 s the watchdog has not yet fired. After 2 s more, 16 s in total, it has.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14))
        assertFalse(stuck.element)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(stuck.element)
        player.release()
    }
}
