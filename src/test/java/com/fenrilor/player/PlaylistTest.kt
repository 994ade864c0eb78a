/*
 * Drives the add-playlist flow and the channel list through the UI. It covers the start screen,
 * loading by URL through a redirect and in two Cyrillic charsets, error messages that leave the
 * stored playlist in place, picking a file through the system picker, and filtering by group
 * before opening the watch screen and the dialogs.
 */
package com.fenrilor.player

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PlaylistTest : AppTest() {
    /**
     * Reads the stored playlist's source. After store it is "test", and after a load by URL it is
     * that URL.
     */
    private fun source() = PlaylistStore.source(ApplicationProvider.getApplicationContext())

    /**
     * Replaces the text in the only editable field and presses the load button.
     */
    private fun load(url: String) {
        rule.onNode(hasSetTextAction()).performTextReplacement(url)
        rule.onNodeWithText("Загрузить").performClick()
    }

    @Test fun startShowsTheAddScreenOrTheStoredPlaylist() {
        val scenario = start()
        // With nothing stored, the add screen with the TV code is shown. After storing a playlist
        // and recreating the activity, the list is shown instead and the file button is gone.
        waitText("Код с ТВ")
        store(playlist("Первый" to "/1", "Второй" to "/2"))
        scenario.recreate()
        waitText("Второй")
        assertEquals(false, shows("Открыть файл .m3u"))
    }

    @Test fun addByUrlThroughRedirectAndCharsets() {
        // The relative Location has to be followed for the playlist to load.
        served["/r"] = { MockResponse().setResponseCode(302).setHeader("Location", "/a.m3u") }
        serve("/a.m3u", playlist("Первый" to "/1", extinf = "group-title=\"Новости\""))
        // The charset is declared only in the Content-Type header.
        served["/koi"] = { MockResponse().setHeader("Content-Type", "audio/x-mpegurl; charset=KOI8-R")
            .setBody(Buffer().write(playlist("Звезда" to "/2").toByteArray(charset("KOI8-R")))) }
        // No charset is declared here, yet the test expects the windows-1251 name to be decoded
        // correctly.
        served["/cp"] = { MockResponse().setBody(Buffer().write(playlist("Россия" to "/3").toByteArray(charset("windows-1251")))) }
        start()
        load(url("/r"))
        waitText("Первый")
        waitText("Новости")
        for ((path, name) in listOf("/koi" to "Звезда", "/cp" to "Россия")) {
            rule.onNodeWithText("Плейлист").performClick()
            // Waits for the playlist dialog, which shows the current source, before loading the
            // next URL.
            waitText("Сейчас: ")
            load(url(path))
            waitText(name)
        }
        // The source is the URL of the last successful load.
        assertEquals(url("/cp"), source())
    }

    @Test fun failedLoadsShowErrorsAndKeepThePlaylist() {
        store(playlist("Первый" to "/1"))
        start()
        rule.onNodeWithText("Плейлист").performClick()
        // Blank input is rejected before any request is made.
        load("  ")
        waitText("Введите адрес плейлиста.")
        load(url("/missing"))
        waitText("Не удалось загрузить плейлист.")
        serve("/empty", "#EXTM3U\n")
        load(url("/empty"))
        waitText("В плейлисте нет каналов.")
        // Three failed loads leave the stored source unchanged.
        assertEquals("test", source())
        // Cancelling returns to the channel list that was already stored.
        rule.onNodeWithText("Отмена").performClick()
        waitText("Первый")
    }

    /**
     * Checks that the picker intent is GET_CONTENT for any type, then answers it with [uri] as if
     * the user had chosen that file.
     */
    private fun pick(scenario: ActivityScenario<MainActivity>, uri: Uri) {
        rule.onNodeWithText("Открыть файл .m3u").performClick()
        scenario.onActivity { a ->
            val started = shadowOf(a).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
            assertEquals("*/*", started.intent.type)
            shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
    }

    @Test fun addFromFile() {
        val scenario = start()
        waitText("Открыть файл .m3u")
        val uri = Uri.parse("content://files/list.m3u")
        // The stream is registered on the activity's content resolver before the pick, so reading
        // the URI returns this playlist.
        scenario.onActivity { shadowOf(it.contentResolver).registerInputStream(uri, playlist("Из файла" to "/1").byteInputStream()) }
        pick(scenario, uri)
        waitText("Из файла")
        rule.onNodeWithText("Плейлист").performClick()
        // A URI with no registered stream has to produce the file-read error message.
        pick(scenario, Uri.parse("content://files/none.m3u"))
        waitText("Не удалось прочитать файл.")
    }

    @Test fun browseFiltersOpensWatchAndDialogs() {
        // Первый and Второй are in group Кино, and Третий has no group.
        store(playlist("Первый" to "/1", "Второй" to "/2", extinf = "group-title=\"Кино\"") + playlist("Третий" to "/3"))
        val scenario = start()
        waitText("Третий")
        rule.onNodeWithText("Кино").performClick()
        until("filtered") { !shows("Третий") }
        rule.onAllNodesWithText("Второй")[0].performClick()
        waitText("Закрыть")
        // The watch screen offers only the filtered channels, so Третий is not among them.
        assertEquals("the shown list only", false, shows("Третий"))
        until("second is current") { shows("Второй") }
        // Back returns to the list, and ALL_GROUPS clears the filter so Третий shows again.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText(ALL_GROUPS).performClick()
        waitText("Третий")
        rule.onNodeWithText("Пульт").performClick()
        waitText("Код пульта")
    }
}
