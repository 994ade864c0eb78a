/*
 * Runs two end-to-end tests against the real activity. One checks that guide titles come from
 * several tvg sources, including a gzip one, and are served from cache when the guide loads again.
 * The other checks that health checks run a few at a time, send the channel's user agent, and
 * paint the three dot states in different colours. The helpers build XMLTV and gzip bodies and
 * read a pixel from the drawn window.
 */
package com.fenrilor.player

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.GZIPOutputStream
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode is needed so that view.draw in color produces real pixels.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GuideHealthTest : AppTest() {
    @Test fun guideGivesNowAndNextFromCachedSources() {
        // The gzip source holds channels "one" and "three". Первый has tvg-id "ONE", so the test
        // expects the id match to ignore case.
        served["/a.xml.gz"] = { MockResponse().setBody(Buffer().write(gzip(xmltv("one", "Один", "Утро", "День") + xmltv("three", "Три", "Вечер")))) }
        // Второй has no tvg-id. The test expects it to match the display name "Второй HD" by name.
        serve("/b.xml", xmltv("x", "Второй HD", "Кино", "Сериал"))
        serve("/d.xml", xmltv("one", "Один", "Лишнее"))
        // Four sources in one url-tvg attribute, separated by commas with and without a space.
        // /missing.xml has no handler, so it answers 404.
        val tvg = "#EXTM3U url-tvg=\"${url("/missing.xml")}, ${url("/a.xml.gz")},${url("/b.xml")},${url("/d.xml")}\"\n"
        store(tvg + playlist("Первый" to "/1", extinf = "tvg-id=\"ONE\"") + playlist("Второй" to "/2"))
        start()
        waitText("Первый")
        rule.onAllNodesWithText("Первый")[0].performClick()
        for (text in listOf("Утро", "Далее: День", "Кино", "Далее: Сериал")) waitText(text)
        // Only three sources are requested, and /d.xml never is. Its stray "Лишнее" title never
        // matters.
        assertEquals(listOf(1, 1, 1, 0), listOf("/missing.xml", "/a.xml.gz", "/b.xml", "/d.xml").map(::hits))
        // new channels: the guide loads again, from the cache
        serve("/new.m3u", tvg + playlist("Третий" to "/3", extinf = "tvg-id=\"three\""))
        // Leaves the watch screen and opens the playlist dialog to load a new URL.
        rule.onNodeWithText("Закрыть").performClick()
        rule.onNodeWithText("Плейлист").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement(url("/new.m3u"))
        rule.onNodeWithText("Загрузить").performClick()
        waitText("Третий")
        rule.onAllNodesWithText("Третий")[0].performClick()
        waitText("Вечер")
        // Only the source that failed is requested again. The two that loaded come from the cache
        // and keep one hit each.
        assertEquals(listOf(2, 1, 1, 0), listOf("/missing.xml", "/a.xml.gz", "/b.xml", "/d.xml").map(::hits))
    }

    @Test fun healthIsCheckedAFewAtATimeAndShownInColours() {
        val active = AtomicInteger()
        val most = AtomicInteger()
        // Each slow handler raises `active` while it sleeps 1.5 s. accumulateAndGet keeps the
        // highest number of checks seen running at once.
        for (i in 0..5) served["/slow$i"] = {
            most.accumulateAndGet(active.incrementAndGet(), ::maxOf)
            Thread.sleep(1500)
            active.decrementAndGet()
            MockResponse()
        }
        serve("/ok", "stream")
        // The first channel carries its own user agent through #EXTVLCOPT. /dead has no handler,
        // so it answers 404.
        store("#EXTM3U\n#EXTINF:-1,Живой\n#EXTVLCOPT:http-user-agent=HealthUA\n${url("/ok")}\n" +
            playlist("Мёртвый" to "/dead", *Array(6) { "Долгий $it" to "/slow$it" }))
        start()
        waitText("Живой")
        // All three dot states must be on screen at the same moment before their colours can be
        // compared.
        until("answers") { dots("работает") > 0 && dots("не отвечает") > 0 && dots("проверяется") > 0 }
        val checking = color("проверяется")
        assertNotEquals(checking, color("работает"))
        assertNotEquals(checking, color("не отвечает"))
        assertNotEquals(color("работает"), color("не отвечает"))
        assertEquals("HealthUA", requests.first { it.path == "/ok" }.getHeader("User-Agent"))
        // Seven working dots: Живой plus the six slow channels. Мёртвый stays unreachable.
        until("all slow ones") { dots("работает") == 7 }
        // No more than four checks ran at once, and at some point exactly four did.
        assertEquals(4, most.get())
    }

    /**
     * The unmerged tree is searched, so dots inside a clickable row are found as separate nodes.
     */
    private fun dots(said: String) = rule.onAllNodesWithContentDescription(said, useUnmergedTree = true).fetchSemanticsNodes().size

    /** The colour at the middle of the first dot that says [said], drawn as the window shows it. */
    private fun color(said: String): Int {
        // The dot's centre in window coordinates, which matches the bitmap's pixel coordinates.
        val middle = rule.onAllNodesWithContentDescription(said, useUnmergedTree = true)[0].fetchSemanticsNode().boundsInWindow.center
        var color = 0
        scenario!!.onActivity { a ->
            val view = a.window.decorView
            val image = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            // Draws the whole decor view into an ARGB bitmap on the main thread through
            // onActivity.
            view.draw(Canvas(image))
            color = image.getPixel(middle.x.toInt(), middle.y.toInt())
        }
        return color
    }

    /**
     * use closes the gzip stream, which writes its trailer before the buffer is read out.
     */
    private fun gzip(text: String) = Buffer().also { b -> GZIPOutputStream(b.outputStream()).use { it.write(text.toByteArray()) } }.readByteArray()

    /** A channel whose programmes run an hour each, the first from half an hour ago. */
    private fun xmltv(id: String, name: String, vararg titles: String): String {
        // The pattern has a numeric offset, so the times do not depend on the device's time zone.
        val format = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US)
        // Programmes run one hour each from 30 minutes ago, so titles[0] is on now and titles[1]
        // is next. For "Утро" and "День": Утро runs from −30 to +30 min, День from +30 to +90 min.
        val first = System.currentTimeMillis() - 1_800_000
        return "<tv><channel id=\"$id\"><display-name>$name</display-name></channel>" + titles.withIndex().joinToString("") { (i, t) ->
            "<programme start=\"${format.format(first + i * 3_600_000L)}\" stop=\"${format.format(first + (i + 1) * 3_600_000L)}\" channel=\"$id\"><title>$t</title></programme>"
        } + "</tv>"
    }
}
