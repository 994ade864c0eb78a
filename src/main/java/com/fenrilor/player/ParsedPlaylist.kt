/*
 * Parser result: the channels plus the playlist's optional url-tvg value.
 */
package com.fenrilor.player

data class ParsedPlaylist(val channels: List<Channel>, val tvgUrl: String?)
