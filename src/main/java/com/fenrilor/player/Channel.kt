/*
 * Immutable record of one channel with required name and url.
 */
package com.fenrilor.player

/**
 * Data class equality means two entries with identical fields compare equal.
 */
data class Channel(
    val name: String,
    val logo: String?,
    val group: String?,
    val tvgId: String?,
    val url: String,
)
