/*
 * Plays channels end to end against a local HLS server and checks the watch screen's side effects.
 * A playlist is stored, the app is started, and channels are chosen by tapping their names in the
 * Compose UI. Recorded server requests show what the player fetched and which headers it sent.
 * Activity state is checked while watching, in picture-in-picture and after closing.
 */
package com.fenrilor.player

import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.platform.app.InstrumentationRegistry
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class WatchTest : AppTest() {
    @Test fun watchPlaysWithHeadersSwitchesAndLeaves() {
        serveHls()
        // The third entry adds a user agent and referrer through EXTVLCOPT lines and an Origin
        // through a suffix after the pipe, and all three are expected as headers on segment
        // requests.
        store(playlist("Первый" to "/hls/live.m3u8", "Второй" to "/hls/vod.m3u8") +
            "#EXTINF:-1,Третий\n#EXTVLCOPT:http-user-agent=TestUA\n#EXTVLCOPT:http-referrer=http://ref/\n" +
            "${url("/hls/live.m3u8")}|Origin=http://origin\n")
        val scenario = start()
        waitText("Третий")
        rule.onAllNodesWithText("Третий")[0].performClick()
        // A segment request with the custom user agent shows that the third channel, not one of
        // the first two, is the one playing.
        until("segments with headers") { requests.any { it.path == "/hls/seg.aac" && it.getHeader("User-Agent") == "TestUA" } }
        val seg = requests.first { it.path == "/hls/seg.aac" }
        assertEquals("http://ref/", seg.getHeader("Referer"))
        assertEquals("http://origin", seg.getHeader("Origin"))
        // A pipe in any request path would mean the header suffix was left inside the URL.
        assertTrue(requests.none { '|' in it.path!! })
        scenario.onActivity { a ->
            assertTrue(a.watchActive)
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.requestedOrientation)
            assertTrue(a.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN != 0)
        }
        // a tap in the side list switches: the short non-live item shows the provider-stub message
        rule.onAllNodesWithText("Второй")[0].performClick()
        waitText("заглушка провайдера")
        rule.onAllNodesWithText("Первый")[0].performClick()
        // The third channel already fetched the live playlist once, so a count above one means
        // selecting the first channel fetched it again.
        until("live status cleared") { !shows("заглушка") && hits("/hls/live.m3u8") > 1 }
        // picture-in-picture on leaving while watching: only the video stays
        scenario.onActivity { a ->
            shadowOf(a.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
            InstrumentationRegistry.getInstrumentation().callActivityOnUserLeaving(a)
            assertTrue(a.isInPictureInPictureMode)
            // The mode-change callback is invoked directly here, so the screen reacts as it would
            // on entering picture-in-picture.
            a.onPictureInPictureModeChanged(true, a.resources.configuration)
        }
        until("only the video") { !shows("Закрыть") && !shows("Первый") }
        scenario.onActivity { a -> a.onPictureInPictureModeChanged(false, a.resources.configuration) }
        rule.onNodeWithText("Закрыть").performClick()
        waitText("Каналы")
        scenario.onActivity { a ->
            assertFalse(a.watchActive)
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, a.requestedOrientation)
            assertEquals(0, a.window.decorView.systemUiVisibility)
        }
        val loads = hits("/hls/seg.aac") + hits("/hls/live.m3u8")
        // This advances the main looper by thirty simulated seconds in all, with short real
        // pauses, so any pending reload would have a chance to send a request.
        repeat(30) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); Thread.sleep(20) }
        assertEquals("the released player loads nothing", loads, hits("/hls/seg.aac") + hits("/hls/live.m3u8"))
    }
}
