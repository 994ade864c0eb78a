/*
 * Draws one chip of the group row. The chip for items[i] is tinted with ACCENT when it equals
 * selectedGroup, and a tap hands its name to onGroup, which updates the selected group and so
 * refilters the grid. The class form lets ChannelGrid build it once per composition and call it
 * for each index.
 */
@file:Suppress("SUPERTYPE_IS_EXTENSION_OR_CONTEXT_FUNCTION_TYPE")

package com.fenrilor.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class GroupChip(

    private val items: List<String>,

    private val selectedGroup: String,

    private val onGroup: (String) -> Unit,

) : @Composable LazyItemScope.(Int) -> Unit {

    /** ЧИП группы: тап выбирает, активный подсвечен акцентом. */

    @Composable

    override fun invoke(

        scope: LazyItemScope,

        i: Int,

    ) {

        val group = items[i]

        // Matching is by exact string, so the ALL_GROUPS chip is active exactly when selectedGroup
        // is ALL_GROUPS.
        val active = group == selectedGroup

        // The same 50% rounded shape is used for clip and border, so the outline follows the pill
        // edge.
        Box(

            Modifier

                .clip(RoundedCornerShape(50))

                .background(if (active) ACCENT.copy(alpha = .14f) else CARD)

                .border(

                    1.dp,

                    if (active) ACCENT.copy(alpha = .45f) else Color.White.copy(alpha = .10f),

                    RoundedCornerShape(50)

                )

                .clickable { onGroup(group) }

                .padding(horizontal = 16.dp, vertical = 8.dp),

        ) {

            Text(

                group,

                color = if (active) TEXT else MUTED,

                fontSize = 14.sp,

                fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,

            )

        }

    }

}
