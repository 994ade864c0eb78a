/*
 * Navigation states; Watch carries the channel list and the starting index.
 */
package com.fenrilor.player

sealed interface Screen {
    data object List : Screen
    data object Add : Screen
    data class Watch(val list: kotlin.collections.List<Channel>, val start: Int) : Screen
}
