package com.fenrilor.player

/**
 * Парсер плейлистов M3U: EXTINF + свойства + EXTVLCOPT.
 * Поддерживает атрибуты: user-agent, referrer/referer, origin, tvg-logo,
 * также EXTGRP, tvg-id, tvg-name и url-tvg/x-tvg-url в шапке EXTM3U (EPG).
 *
 *  — срезание BOM;
 *  — заголовки из EXTVLCOPT после EXTINF относятся только к этому каналу,
 *    заданные до EXTINF служат общим запасным значением;
 *  — дедупликация User-Agent (не добавляется, если уже в |);
 *  — имя канала из EXTINF после запятой, иначе из tvg-name;
 *  — group-title имеет приоритет, потом EXTGRP;
 *  — названия каналов с лишними пробелами режутся.
 */
object M3uParser {

    fun parse(text: String): ParsedPlaylist {
        val result = mutableListOf<Channel>()
        var epgUrl: String? = null

        var pendingName: String? = null
        var gUa: String? = null; var gRef: String? = null; var gOrigin: String? = null
        var gGroup: String? = null
        var sUa: String? = null; var sRef: String? = null; var sOrigin: String? = null; var sLogo: String? = null
        var sGroup: String? = null; var sTvgId: String? = null

        val regEpg = Regex("""(?:url-tvg|x-tvg-url)="([^"]+)"""", RegexOption.IGNORE_CASE)

        for (rawLine in text.removePrefix("\uFEFF").lineSequence()) {
            val line = rawLine.trim()
            when {
                // шапка плейлиста — сюда же обычно пишут url телегида
                line.startsWith("#EXTM3U", ignoreCase = true) -> {
                    val m = regEpg.find(line)
                    if (m != null) {
                        val u = m.groupValues[1].trim()
                        epgUrl = u.ifBlank { null }
                    }
                }

                line.startsWith("#EXTINF", ignoreCase = true) -> {
                    // Запятую ищем первую вне кавычек, чтобы не задеть запятые
                    // внутри значений атрибутов, а кавычки в имени канала не мешали.
                    var quoted = false
                    val commaIdx = line.indices.firstOrNull { i -> if (line[i] == '"') quoted = !quoted; line[i] == ',' && !quoted } ?: -1
                    // имя — из EXTINF после запятой, иначе из tvg-name
                    pendingName = if (commaIdx >= 0 && commaIdx < line.length - 1)
                        line.substring(commaIdx + 1).trim()
                    else extinfAttr(line, "tvg-name")

                    sLogo = extinfAttr(line, "tvg-logo")
                    sGroup = extinfAttr(line, "group-title")
                    sTvgId = extinfAttr(line, "tvg-id")
                }

                line.startsWith("#EXTGRP:", ignoreCase = true) -> {
                    val g = line.substring("#EXTGRP:".length).trim()
                    // группа из EXTGRP действует для всех последующих каналов без group-title
                    gGroup = g.ifBlank { null }
                }

                line.startsWith("#EXTVLCOPT:", ignoreCase = true) -> {
                    val opt = line.substring("#EXTVLCOPT:".length)
                    val eq = opt.indexOf('=')
                    if (eq > 0) {
                        val k = opt.substring(0, eq).trim().lowercase()
                        // ключи относятся к текущему каналу, если EXTINF уже был;
                        // иначе — общие для файла (fallback)
                        val toChannel = pendingName != null
                        val v = opt.substring(eq + 1).trim()
                        when (k) {
                            "http-user-agent" -> if (toChannel) sUa = v else gUa = v
                            "http-referrer", "http-referer" -> if (toChannel) sRef = v else gRef = v
                            "http-origin" -> if (toChannel) sOrigin = v else gOrigin = v
                        }
                    }
                }

                line.isNotEmpty() && !line.startsWith("#") -> {
                    val ua = sUa ?: gUa
                    val ref = sRef ?: gRef
                    val origin = sOrigin ?: gOrigin

                    val urlWithHeaders = buildString {
                        append(line)
                        if (ua != null && !line.contains("user-agent=", ignoreCase = true))
                            append("|User-Agent=").append(ua)
                        if (ref != null && !this.contains("referer=", true) && !this.contains("referrer=", true))
                            append("|Referer=").append(ref)
                        if (origin != null)
                            append("|Origin=").append(origin)
                    }

                    result.add(
                        Channel(
                            name = pendingName?.takeIf { it.isNotBlank() } ?: "Канал ${result.size + 1}",
                            logo = sLogo?.takeIf { it.isNotBlank() },
                            group = sGroup?.takeIf { it.isNotBlank() } ?: gGroup,
                            tvgId = sTvgId?.takeIf { it.isNotBlank() },
                            url = urlWithHeaders
                        )
                    )

                    pendingName = null
                    sUa = null; sRef = null; sOrigin = null; sLogo = null; sGroup = null; sTvgId = null
                }
            }
        }
        return ParsedPlaylist(result, epgUrl)
    }

    private fun extinfAttr(line: String, key: String): String? {
        val i = line.indexOf("$key=\"", ignoreCase = true)
        if (i < 0) return null
        val start = i + key.length + 2
        val end = line.indexOf('"', start)
        return if (end > start) line.substring(start, end) else null
    }
}
