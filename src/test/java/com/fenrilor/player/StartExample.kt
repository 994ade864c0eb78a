/*
 * Takes a path or URL from the playlist system property. A path naming an existing file goes
 * through the picker as a file URI, and anything else is typed into the URL field. It then waits
 * for the channel list or an error and prints what is on screen.
 */
package com.fenrilor.player

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app under Robolectric with the relay from stubs/, enters the playlist given as
 * -Dplaylist=URL or file on the Add screen and prints the texts that the screens show.
 */
class StartExample : AppTest() {
    @Test fun run() {
        // Fails at once when the property is not given.
        val playlist = System.getProperty("playlist") ?: error("give -Dplaylist=URL or file")
        val scenario = start()
        waitText("Загрузить")
        printTexts("Add screen")
        val file = File(playlist)
        if (file.isFile) {
            rule.onNodeWithText("Открыть файл .m3u").performClick()
            scenario.onActivity { a ->
                val picker = shadowOf(a).nextStartedActivityForResult.intent
                // The file is given as an absolute file URI, as if the picker had returned it.
                shadowOf(a).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file.absoluteFile)))
            }
        } else {
            rule.onNode(hasSetTextAction()).performTextReplacement(playlist)
            rule.onNodeWithText("Загрузить").performClick()
        }
        // The wait ends on the channel list or on either error text. Otherwise until fails after
        // 20 s.
        until("the channels or an error") { shows("Каналы") || shows("Не удалось") || shows("нет каналов") }
        printTexts("After loading")
    }

    /**
     * Prints every text node from the unmerged tree. Each node's Text property is a list, so the
     * lists are flattened.
     */
    private fun printTexts(title: String) {
        println("== $title")
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }.forEach { println(it.text) }
    }
}
