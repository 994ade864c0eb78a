/*
 * Tests the remote control through the relay stub. The app joins a /ws room named by its code,
 * publishes its channel names and the watched index, follows open and url commands, and rejoins
 * the same room after the relay restarts. Before any playlist exists it waits for a playlist sent
 * to a /poll pairing code, and when the network comes back it retries the guide, the health check
 * and the socket.
 */
package com.fenrilor.player

import android.net.ConnectivityManager
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

class RemoteTest : AppTest() {
    /**
     * Reads a key from the room's last state as a string. It is null when the room has no state or
     * the key is missing.
     */
    private fun state(code: String, key: String) = relay.state(code)?.opt(key)?.toString()

    @Test fun remoteGetsTheStateAndOpensChannelsAndPlaylists() {
        store(playlist("Первый" to "/1", "Второй" to "/2"))
        start()
        waitText("Второй")
        until("the socket") { relay.rooms("/ws").isNotEmpty() }
        // Exactly one /ws room exists, and its name is the code that the remote dialog shows.
        val code = relay.rooms("/ws").single()
        rule.onNodeWithText("Пульт").performClick()
        waitText(code)
        rule.onNodeWithText("Закрыть").performClick()
        until("the channel list") { state(code, "channels") == "[\"Первый\",\"Второй\"]" }
        // An unknown key and an out-of-range index are sent first. The following "open":1 must
        // still open the second channel.
        relay.send(code, "{\"say\":\"hi\"}")
        relay.send(code, "{\"open\":9}")
        relay.send(code, "{\"open\":1}")
        waitText("Закрыть")
        until("the watched index") { state(code, "index") == "1" }
        rule.onAllNodesWithText("Первый")[0].performClick()
        // Switching channels on the watch screen publishes the new index, 0.
        until("the switch") { state(code, "index") == "0" }
        // the relay restarts: the app connects again
        relay.restart()
        // The same code joins again over a second socket.
        until("a new socket") { relay.socketsOpened == 2 && code in relay.rooms("/ws") }
        serve("/p2.m3u", playlist("Новый" to "/3"))
        relay.send(code, "{\"url\":\"${url("/p2.m3u")}\"}")
        waitText("Новый")
        until("the new list") { state(code, "channels") == "[\"Новый\"]" }
    }

    @Test fun playlistSentToThePairingCodeLoadsOnce() {
        start()
        // With nothing stored, the app polls a pairing room and shows its code.
        until("the poll") { relay.rooms("/poll").isNotEmpty() }
        val pair = relay.rooms("/poll").single()
        waitText(pair)
        relay.send(pair, "{\"url\":\"${url("/missing")}\"}")
        waitText("Не удалось загрузить плейлист.")
        var frames = 0
        // 450 rounds move the main looper forward 4.5 s, so further polls happen during the wait.
        until("two more polls") { ++frames > 450 }
        // The failed URL is fetched once, even though the polls keep seeing the same event.
        assertEquals("an event seen is not loaded again", 1, hits("/missing"))
        serve("/sent.m3u", playlist("С телефона" to "/1"))
        relay.send(pair, "{\"url\":\"${url("/sent.m3u")}\"}")
        waitText("С телефона")
        assertEquals(url("/sent.m3u"), PlaylistStore.source(ApplicationProvider.getApplicationContext()))
    }

    @Test fun networkReturnRetriesGuideHealthAndSocket() {
        store("#EXTM3U url-tvg=\"${url("/guide.xml")}\"\n" + playlist("Первый" to "/1"))
        val scenario = start()
        until("the first round") { hits("/guide.xml") == 1 && hits("/1") == 1 && relay.socketsOpened == 1 }
        val cm = ApplicationProvider.getApplicationContext<android.app.Application>().getSystemService(ConnectivityManager::class.java)
        // Simulates the network coming back by calling onAvailable on every registered callback.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(7)) }
        // The guide, the health check and the socket are each repeated exactly once.
        until("the second round") { hits("/guide.xml") == 2 && hits("/1") == 2 && relay.socketsOpened == 2 }
        scenario.close()
        // Closing the activity unregisters its network callbacks.
        assertTrue(shadowOf(cm).networkCallbacks.isEmpty())
    }
}
