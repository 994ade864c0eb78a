/*
 * Draws one grid cell, the card for shown[i]. Its tap reports the whole shown list and i, so the
 * watch screen browses that same list.
 */
@file:Suppress("SUPERTYPE_IS_EXTENSION_OR_CONTEXT_FUNCTION_TYPE")

package com.fenrilor.player

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

internal class ChannelGridCell(

    private val shown: List<Channel>,

    private val onPick: (List<Channel>, Int) -> Unit,

) : @Composable LazyGridItemScope.(Int) -> Unit {

    @Composable
    override fun invoke(

        scope: LazyGridItemScope,

        i: Int,

    ) {

        ChannelCard(shown[i]) { onPick(shown, i) }

    }

}
