/*
 * Base for the app's Robolectric UI tests. A rule that runs outside the Compose rule starts a
 * fresh relay and web server before each test and stops them afterwards. Subclasses fill `served`
 * with handlers for each path, store a playlist, call start, and then wait for screen text with
 * until or waitText. Every request to the web server is recorded, so hits can count them by path
 * without the query.
 */
package com.fenrilor.player

import android.os.Looper
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import okio.Buffer
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Relay

/** Starts MainActivity as the app does, with the relay stub and a web server for playlists and streams on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val relay = Relay()
    val web = MockWebServer()
    /** Path to response; a missing path answers 404. */
    val served = HashMap<String, () -> MockResponse>()
    /**
     * The dispatcher runs on MockWebServer's threads while the test thread reads this list, so a
     * copy-on-write list is used.
     */
    val requests = CopyOnWriteArrayList<RecordedRequest>()

    /**
     * Order 0 makes this the outer rule: the servers start before the Compose rule and stop after
     * it.
     */
    @get:Rule(order = 0) val servers = object : ExternalResource() {
        override fun before() {
            // The relay's start result is stored in relayBase before the activity can be launched.
            relayBase = relay.start()
            web.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    requests += request
                    // The query is dropped before the lookup, so "/a?x=1" is served by the handler
                    // for "/a". The handler runs again on each request, so each call can build a
                    // fresh body.
                    return served[request.path!!.substringBefore('?')]?.invoke() ?: MockResponse().setResponseCode(404)
                }
            }
            web.start()
        }
        override fun after() {
            // The activity is closed and the main looper drained before the servers go down, so
            // pending main-thread work does not run against stopped servers.
            scenario?.close()
            shadowOf(Looper.getMainLooper()).idle()
            relay.stop()
            web.shutdown()
        }
    }
    @get:Rule(order = 1) val rule = createEmptyComposeRule()

    fun url(path: String) = web.url(path).toString()
    fun hits(path: String) = requests.count { it.path!!.substringBefore('?') == path }
    /** A playlist of channels named by [names], each at its path on the web server, with [extinf] in each #EXTINF. */
    fun playlist(vararg names: Pair<String, String>, extinf: String = "") =
        "#EXTM3U\n" + names.joinToString("") { (name, path) -> "#EXTINF:-1 $extinf,$name\n${url(path)}\n" }
    /**
     * Stores the playlist with "test" as both arguments. PlaylistTest checks that the stored
     * source reads "test".
     */
    fun store(raw: String) = PlaylistStore.saveRaw(ApplicationProvider.getApplicationContext(), "test", "test", raw)
    /** HLS of ADTS frames with no payload at /hls/...: plays without a decoder. */
    fun serveHls() {
        val frame = byteArrayOf(-1, -15, 0x50, -128, 0, -1, -4)
        // Each segment repeats the same frame 200 times.
        served["/hls/seg.aac"] = { MockResponse().setBody(Buffer().apply { repeat(200) { write(frame) } }) }
        // Three segments, each 4.6 s long, starting at sequence 0. Without an end tag the playlist
        // is live.
        val media = "#EXTM3U\n#EXT-X-TARGETDURATION:5\n#EXT-X-MEDIA-SEQUENCE:0\n" + "#EXTINF:4.6,\nseg.aac\n".repeat(3)
        serve("/hls/live.m3u8", media)
        // The same playlist at a path with no extension, so the player cannot tell the type from
        // the URL.
        serve("/hls/live", media)
        serve("/hls/vod.m3u8", media + "#EXT-X-ENDLIST\n")
    }
    fun serve(path: String, body: String) { served[path] = { MockResponse().setBody(body) } }
    var scenario: ActivityScenario<MainActivity>? = null
    fun start(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { scenario = it }

    /** Runs the main looper, the clock and Compose until [cond] holds. */
    fun until(what: String, cond: () -> Boolean) {
        // The limit is 20 s of wall-clock time. On timeout the message includes the semantics
        // tree, printed up to depth 30.
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what in " + rule.onAllNodes(isRoot()).printToString(30) }
            // Each round moves the main looper forward 10 ms and the Compose clock one frame, then
            // sleeps 5 ms so server and IO threads can make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            rule.mainClock.advanceTimeByFrame()
            Thread.sleep(5)
        }
    }
    /**
     * Matches on a substring, so shows("День") is also true when "Далее: День" is on screen.
     */
    fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    fun waitText(text: String) = until(text) { shows(text) }
}
