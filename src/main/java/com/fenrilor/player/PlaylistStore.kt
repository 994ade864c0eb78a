/*
 * Keeps one playlist in private SharedPreferences as its source, title and raw m3u text, and
 * downloads playlist text over HTTP. Nothing parsed is stored, so channels and tvgUrls re-run
 * M3uParser on the raw text at each call and return nothing until saveRaw has run. fetch does
 * blocking network I/O and returns the decoded text.
 */
package com.fenrilor.player

import android.content.Context
import android.content.SharedPreferences
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction

object PlaylistStore {
    private const val PREFS = "mtv-playlist"
    private const val K_SOURCE = "source"
    private const val K_TITLE = "title"
    private const val K_RAW = "raw"

    /**
     * A playlist counts as present only when the raw text exists; source and title alone do not
     * count.
     */
    fun hasPlaylist(ctx: Context) = prefs(ctx).contains(K_RAW)

    fun title(ctx: Context): String = prefs(ctx).getString(K_TITLE, "") ?: ""

    fun source(ctx: Context): String? = prefs(ctx).getString(K_SOURCE, null)

    /** Каналы из сохранённого m3u (парсим по требованию). */
    fun channels(ctx: Context): List<Channel> {
        // With no saved text the parser is never called and an empty list comes back.
        val raw = prefs(ctx).getString(K_RAW, null) ?: return emptyList()
        return M3uParser.parse(raw).channels
    }

    /** EPG-источники (url-tvg) из сохранённого m3u. */
    fun tvgUrls(ctx: Context): List<String> {
        val raw = prefs(ctx).getString(K_RAW, null) ?: return emptyList()
        // url-tvg may hold several comma-separated sources: "a.xml, b.xml,," gives ["a.xml",
        // "b.xml"], trimmed and with blanks dropped.
        return M3uParser.parse(raw).tvgUrl?.split(',')?.map { it.trim() }?.filter { it.isNotBlank() } ?: emptyList()
    }

    /**
     * One edit writes all three keys and replaces any earlier playlist; apply commits it
     * asynchronously.
     */
    fun saveRaw(ctx: Context, source: String, title: String, raw: String) {
        prefs(ctx).edit()
            .putString(K_SOURCE, source)
            .putString(K_TITLE, title)
            .putString(K_RAW, raw)
            .apply()
    }

    fun clear(ctx: Context) {
        prefs(ctx).edit().clear().apply()
    }

    // ── Сеть ──
    fun fetch(url: String): String {
        var current = url
        lateinit var conn: HttpURLConnection
        // Редиректы обходим вручную, не более 5.
        var redirectCount = 0
        // Each pass opens a new connection. A 3xx with a Location header is resolved against the
        // current URL, so relative targets work. After five followed redirects, the sixth response
        // is kept as it is.
        while (true) {
            conn = (URL(current).openConnection() as HttpURLConnection).apply {
                connectTimeout = 12000; readTimeout = 12000
                instanceFollowRedirects = true
                setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10) FenriLor-Player")
            }
            val code = conn.responseCode
            if (code !in 300..399 || redirectCount >= 5) break
            val loc = conn.getHeaderField("Location") ?: throw IOException("Redirect без Location")
            conn.disconnect()
            current = URL(URL(current), loc).toString()
            redirectCount++
        }
        val bytes = conn.inputStream.use { it.readBytes() }
        // 1) Явный charset из Content-Type.
        val headerCharset = "charset=([\\w-]+)".toRegex(RegexOption.IGNORE_CASE).find(conn.contentType ?: "")
            ?.let { match -> runCatching { Charset.forName(match.groupValues[1]) }.getOrNull() }
        // A charset named in Content-Type wins, e.g. "text/plain; charset=utf-8". An unknown name
        // yields null and falls through to detection.
        if (headerCharset != null) return String(bytes, headerCharset)
        // 2) Иначе: сначала строго UTF-8; только при ошибке — CP1251 (старые Windows-плейлисты).
        return try {
            // REPORT makes the decoder throw on any invalid byte instead of inserting replacement
            // characters, and that is what lets the fallback below trigger.
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString()
        } catch (e: CharacterCodingException) {
            String(bytes, Charset.forName("windows-1251"))
        }
    }

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
