/*
 * Builds a TV guide from at most three XMLTV sources and answers "now / next" questions per
 * channel. load passes each source URL to loadOne, which refreshes a per-URL cache file when it is
 * stale, detects gzip by its magic bytes and pull-parses the XML. While parsing it keeps only
 * programmes of wanted channels that fall in a window around the current time. The results go into
 * two maps, one keyed by lowercased file id and one by normalized name; sources are merged so that
 * earlier ones win, and the maps are wrapped in a Guide. Guide looks a channel up by id first,
 * then by name.
 */
package com.fenrilor.player

import android.content.Context
import android.util.Xml
import java.io.BufferedInputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.zip.GZIPInputStream
import org.xmlpull.v1.XmlPullParser

/**
 * Загрузка XMLTV и программа телепередач.
 *  - Несколько источников: берём до трёх
 *  - Канал узнаётся по `tvg-id`, а если его нет в файле — по нормализованному
 *    названию из <display-name>
 *  - Файл кэшируется в кэше приложения и освежается раз в 12 часов
 */
object Epg {

    /**
     * Times are epoch milliseconds; 0 means the attribute was missing or could not be parsed by
     * parseTime.
     */
    data class Prog(val start: Long, val stop: Long, val title: String)

    /** Облегчённый вариант XMLTV, подставляется вместо полного файла iptvx.one. */
    const val FALLBACK_URL = "https://iptvx.one/epg/epg_lite.xml.gz"

    class Guide(
        private val byId: Map<String, List<Prog>>,
        private val byName: Map<String, List<Prog>>
    ) {
        /** Программа канала: сначала по id, затем по нормализованному названию */
        fun progsFor(ch: Channel): List<Prog>? {
            // The id is lowercased because loadOne stores byId keys lowercased; a tvgId with no
            // match still falls through to the name lookup.
            ch.tvgId?.let { id ->
                byId[id.lowercase()]?.let { return it }
            }
            return byName[normName(ch.name)]
        }

        /** Пара "сейчас идёт" / "дальше" для канала */
        fun nowNext(ch: Channel, now: Long): Pair<String?, String?> {
            val progs = progsFor(ch) ?: return null to null
            // Lists are sorted by start, so the element after the match is the next programme. A
            // programme counts from its start inclusive to its stop exclusive: with 10:00–11:00
            // and 11:00–12:00, at exactly 11:00 the second one is current.
            for ((i, p) in progs.withIndex()) {
                if (now < p.stop && p.start <= now) {
                    return p.title to progs.getOrNull(i + 1)?.title
                }
            }
            return null to null
        }
    }

    /** Нормализация: нижний регистр, ё=е, без (HD)-пометок, без лишних символов */
    fun normName(s: String): String = s.lowercase()
        .replace('ё', 'е')
        .replace(Regex("\\(.*?\\)"), "")
        .replace(Regex("\\b(hd|fhd|4k)\\b"), "")
        .replace(Regex("[^a-zа-я0-9]+"), " ")
        .trim()

    /**
     * Returns null when no source yielded any programme.
     */
    fun load(ctx: Context, urls: List<String>, wanted: List<Channel>): Guide? {
        val ids = wanted.mapNotNull { it.tvgId?.lowercase() }.toHashSet()
        val names = wanted.map { normName(it.name) }.toHashSet()

        val byId = HashMap<String, List<Prog>>()
        val byName = HashMap<String, List<Prog>>()
        // putIfAbsent keeps the list from the first source that supplied a key, so later sources
        // only fill gaps.
        for (u in urls.take(3)) {   // не больше трёх источников
            // A case-insensitive match on the full-guide address is redirected to the lighter
            // file.
            val norm = if (u.contains("iptvx.one/epg/epg.xml.gz", true)) FALLBACK_URL else u
            // Any exception, including a parse error, skips only this source.
            val part = try { loadOne(ctx, norm, ids, names) } catch (e: Exception) { null } ?: continue
            for ((k, v) in part.first) byId.putIfAbsent(k, v)
            for ((k, v) in part.second) byName.putIfAbsent(k, v)
        }
        if (byId.isEmpty() && byName.isEmpty()) return null
        return Guide(byId, byName)
    }

    private fun loadOne(ctx: Context, url: String, ids: Set<String>, names: Set<String>)
            : Pair<Map<String, List<Prog>>, Map<String, List<Prog>>>? {
        // The file name comes from the URL's hashCode, so each source gets its own cache, but two
        // URLs with equal hashes share one.
        val cache = File(ctx.cacheDir, "epg-${Integer.toHexString(url.hashCode())}.dat")
        // 12 × 3,600,000 ms is 12 hours. A missing or empty file always counts as stale.
        val stale = !cache.exists() || cache.length() == 0L ||
                System.currentTimeMillis() - cache.lastModified() >= 12 * 3600_000L
        if (stale) {
            try {
                val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 20000; readTimeout = 60000
                    instanceFollowRedirects = true
                    setRequestProperty("User-Agent", "FenriLor-Player")
                    setRequestProperty("Accept-Encoding", "identity")
                }
                // Writing to .tmp first means a failed transfer leaves the previous cache intact;
                // if renameTo returns false, the file is copied over instead.
                val tmp = File(cache.path + ".tmp")
                conn.inputStream.use { inp -> tmp.outputStream().use { out -> inp.copyTo(out, 65536) } }
                if (!tmp.renameTo(cache)) { tmp.copyTo(cache, overwrite = true); tmp.delete() }
            } catch (_: Exception) {
                // If the download fails, an old but non-empty cache is still used.
                if (!cache.exists() || cache.length() == 0L) return null   // совсем не вышло
            }
        }

        // mark(2) lets the two magic bytes 0x1f 0x8b be read, and reset then returns to byte 0
        // before decompressing or parsing.
        val fis = BufferedInputStream(cache.inputStream(), 65536).apply { mark(2) }
        val gz = fis.read() == 0x1f && fis.read() == 0x8b
        fis.reset()
        val raw = if (gz) GZIPInputStream(fis, 65536) else fis

        // берём передачи с запасом: от 3 ч назад до 36 ч вперёд
        val now = System.currentTimeMillis()
        // A programme is kept if it ends after now − 3 h and starts before now + 36 h.
        val minStop = now - 3 * 60 * 60_000L
        val maxStart = now + 36 * 60 * 60_000L

        val proSink = HashMap<String, ArrayList<Prog>>()   // ключ — id канала в файле
        val nameSink = HashMap<String, ArrayList<String>>()// id -> его display-name
        // Keys are file ids as written, not lowercased.
        val want = HashMap<String, Boolean>()              // id -> канал нам нужен
        val fmtTz = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US)
        val fmtNoTz = SimpleDateFormat("yyyyMMddHHmmss", Locale.US)
        // Once more than 100,000 programmes have been kept, parsing stops and channels later in
        // the file get nothing.
        val CAP = 100_000                                  // предохранитель от слишком большого файла

        raw.use { input ->
            val p = Xml.newPullParser()
            p.setInput(input, null)
            var ev = p.eventType
            var curId: String? = null
            var curProgId: String? = null
            var curStart = 0L; var curStop = 0L; var curTitle: String? = null
            var inProg = false; var inTitle = false; var inDisplay = false
            var total = 0
            while (ev != XmlPullParser.END_DOCUMENT) {
                when (ev) {
                    XmlPullParser.START_TAG -> when (p.name) {
                        "channel" -> { curId = p.getAttributeValue(null, "id") }
                        "display-name" -> if (curId != null) inDisplay = true
                        "programme" -> {
                            inProg = true
                            curProgId = p.getAttributeValue(null, "channel")
                            curStart = parseTime(fmtTz, fmtNoTz, p.getAttributeValue(null, "start"))
                            curStop = parseTime(fmtTz, fmtNoTz, p.getAttributeValue(null, "stop"))
                            curTitle = null
                        }
                        "title" -> if (inProg) inTitle = true
                    }
                    // A channel matched only by display-name is recognized only if its channel
                    // element comes before its programmes. A stop of 0 fails the window check, so
                    // programmes without a parsable stop are dropped.
                    XmlPullParser.END_TAG -> when (p.name) {
                        "channel" -> { curId?.let { if (it.lowercase() in ids) want[it] = true }; curId = null }
                        "display-name" -> inDisplay = false
                        "title" -> inTitle = false
                        "programme" -> {
                            inProg = false
                            val id = curProgId
                            if (id != null && (want[id] == true || id.lowercase() in ids)
                                && curStop > minStop && curStart < maxStart
                                && !curTitle.isNullOrBlank()
                            ) {
                                proSink.getOrPut(id) { ArrayList() } +=
                                    Prog(curStart, curStop, curTitle!!)
                                total++
                            }
                        }
                    }
                    // Display names are collected for every channel, not just wanted ones. Only
                    // the first text event inside a title is kept.
                    XmlPullParser.TEXT -> when {
                        inDisplay && curId != null -> {
                            val name = p.text.trim()
                            if (name.isNotEmpty()) {
                                nameSink.getOrPut(curId!!) { ArrayList() } += name
                                if (normName(name) in names) want[curId!!] = true
                            }
                        }
                        inTitle && curTitle == null -> curTitle = p.text.trim()
                    }
                }
                if (total > CAP) break
                ev = p.next()
            }
        }

        // Each kept list is sorted for nowNext. Every display name of the channel points to the
        // same list, and the first channel to claim a normalized name keeps it.
        if (proSink.isEmpty()) return null
        val byId = HashMap<String, List<Prog>>()
        val byName = HashMap<String, List<Prog>>()
        for ((id, list) in proSink) {
            list.sortBy { it.start }
            byId[id.lowercase()] = list
            nameSink[id]?.forEach { dn ->
                val nn = normName(dn)
                if (nn.isNotEmpty()) byName.putIfAbsent(nn, list)
            }
        }
        return byId to byName
    }

    /**
     * A value such as "yyyyMMddHHmmss +0300" contains a space or sign, so it uses the zoned
     * format; bare digits are read in the formatter's default time zone. Blank or unparsable
     * values give 0.
     */
    private fun parseTime(fmtTz: SimpleDateFormat, fmtNoTz: SimpleDateFormat, s: String?): Long {
        if (s.isNullOrBlank()) return 0L
        return try {
            when {
                s.contains(' ') || s.contains('+') || s.contains('-') -> fmtTz.parse(s)?.time ?: 0L
                else -> fmtNoTz.parse(s)?.time ?: 0L
            }
        } catch (e: Exception) { 0L }
    }
}
