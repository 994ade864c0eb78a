package com.fenrilor.player

import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import java.time.Duration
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

    @get:Rule(order = 0) val servers = object : ExternalResource() {
        override fun before() {
            relayBase = relay.start()
            web.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) =
                    served[request.path!!.substringBefore('?')]?.invoke() ?: MockResponse().setResponseCode(404)
            }
            web.start()
        }
        override fun after() { relay.stop(); web.shutdown() }
    }
    @get:Rule(order = 1) val rule = createEmptyComposeRule()

    fun url(path: String) = web.url(path).toString()
    fun serve(path: String, body: String) { served[path] = { MockResponse().setBody(body) } }
    fun start(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    /** Runs the main looper, the clock and Compose until [cond] holds. */
    fun until(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            rule.mainClock.advanceTimeByFrame()
            Thread.sleep(5)
        }
    }
    fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    fun waitText(text: String) = until(text) { shows(text) }
}
