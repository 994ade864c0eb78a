/*
 * Checks parsing rules without driving the UI. It covers M3U attributes and options, splitting
 * url-tvg lists, normalising channel names for the guide, and how guide times are read with and
 * without a zone, including the window of programmes kept and the limit on sources.
 */
package com.fenrilor.player

import androidx.test.core.app.ApplicationProvider
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RulesTest : AppTest() {
    @Test fun m3uParserRules() {
        // The BOM is skipped and x-tvg-url is accepted. A global user agent and #EXTGRP apply to
        // later channels that do not set their own. tvg-name replaces the display name, and spaces
        // around a name are trimmed. An inline |User-Agent beats the channel's own #EXTVLCOPT one,
        // and the referrer is appended as Referer.
        val parsed = M3uParser.parse("\uFEFF#EXTM3U x-tvg-url=\"http://g/1.xml\"\n" +
            "#EXTVLCOPT:http-user-agent=Global\n#EXTGRP:Общая\n" +
            "#EXTINF:-1 tvg-name=\"Из атрибута\" tvg-id=\"a1\" group-title=\"Кино\",\nhttp://s/1\n" +
            "#EXTINF:-1,  Второй  \n#EXTVLCOPT:http-referrer=http://r/\n#EXTVLCOPT:http-user-agent=Own\nhttp://s/2|User-Agent=Inline\n")
        assertEquals("http://g/1.xml", parsed.tvgUrl)
        assertEquals(listOf(
            Channel("Из атрибута", null, "Кино", "a1", "http://s/1|User-Agent=Global"),
            Channel("Второй", null, "Общая", null, "http://s/2|User-Agent=Inline|Referer=http://r/"),
        ), parsed.channels)
        // Entries are trimmed and blank ones dropped: "a.xml, ,b.xml" gives two URLs.
        store("#EXTM3U url-tvg=\"a.xml, ,b.xml\"\n#EXTINF:-1,A\nhttp://s/1\n")
        assertEquals(listOf("a.xml", "b.xml"), PlaylistStore.tvgUrls(ApplicationProvider.getApplicationContext()))
    }

    @Test fun epgRules() {
        // Lowercases the name, collapses spaces and drops "(HD)".
        assertEquals("первый канал", Epg.normName("Первый  канал (HD)"))
        // Ё becomes е, and "FHD" and "!" are removed.
        assertEquals("елки match", Epg.normName("Ёлки FHD Match!"))
        // now is rounded down to a whole second, because the guide times carry seconds only.
        val now = System.currentTimeMillis() / 1000 * 1000
        // The zoned times are written at +03:00, while times with no zone are read in the device's
        // zone.
        val zoned = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).apply { timeZone = TimeZone.getTimeZone("GMT+03:00") }
        val local = SimpleDateFormat("yyyyMMddHHmmss", Locale.US)
        fun prog(start: String, stop: String, title: String) = "<programme start=\"$start\" stop=\"$stop\" channel=\"z\"><title>$title</title></programme>"
        val hour = 3_600_000L
        serve("/z.xml", "<tv><channel id=\"z\"><display-name>Зет</display-name></channel>" +
            prog(zoned.format(now - 5 * hour), zoned.format(now - 4 * hour), "Давно") +
            prog(zoned.format(now - hour), zoned.format(now), "С зоной") +
            prog(local.format(now), local.format(now + hour), "Без зоны") +
            prog(local.format(now + 37 * hour), local.format(now + 38 * hour), "Нескоро") + "</tv>")
        val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()
        val zet = Channel("Зет", null, null, null, "http://s/z")
        val progs = Epg.load(ctx, listOf(url("/z.xml")), listOf(zet))!!.progsFor(zet)
        // "Давно", which ended 4 h ago, and "Нескоро", 37 h ahead, are both left out.
        assertEquals(listOf(Epg.Prog(now - hour, now, "С зоной"), Epg.Prog(now, now + hour, "Без зоны")), progs)
        // no more than three sources
        assertNull(Epg.load(ctx, listOf("/1", "/2", "/3").map(::url) + url("/z.xml"), listOf(zet)))
    }
}
