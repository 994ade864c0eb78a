/*
 * Draws one item of the channel side list for index i. The row is highlighted when i equals cur,
 * and a tap passes i to onSelect. It shows the logo, then a health dot with the name, then up to
 * two muted lines taken from the guide's current and next titles, and it ends with a divider. The
 * file-level suppression applies to the class's supertype, which is a composable extension
 * function type.
 */
@file:Suppress("SUPERTYPE_IS_EXTENSION_OR_CONTEXT_FUNCTION_TYPE")

package com.fenrilor.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// One entry of the channel side list: logo, name, current and next programme, followed by a divider.
class SideListRow(
    private val items: List<Channel>,
    private val cur: Int,
    private val guide: Epg.Guide?,
    private val now: Long,
    private val onSelect: (Int) -> Unit,
) : @Composable (LazyItemScope.(Int) -> Unit) {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // i must be a valid index into items, or this throws.
        val ch = items[i]
        val isSel = i == cur
        // With no guide, both titles are null. The row then shows only the name and, on the second
        // line, the group.
        val (nowTitle, nextTitle) = guide?.nowNext(ch, now) ?: (null to null)
        // remember is keyed on onSelect and i, so the same click object is reused across
        // recompositions while those two stay the same.
        Row(Modifier.fillMaxWidth().background(if (isSel) ACCENT.copy(alpha = 0.18f) else Color.Transparent)
            .clickable(onClick = remember(onSelect, i) { SideListClick(onSelect, i) })
            .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // The logo box has a fixed size of 88×50 dp and is clipped to rounded corners on the
            // CARD background.
            ChannelImage(ch.logo, ch.tvgId, ch.name,
                Modifier.size(88.dp, 50.dp).clip(RoundedCornerShape(7.dp)).background(CARD), 15, 5)
            Column(Modifier.padding(start = 13.dp), verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    HealthDot(ch.url)
                    // The selected row's name uses the accent colour, matching the tinted
                    // background.
                    Text(ch.name, color = if (isSel) ACCENT else TEXT, fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                if (nowTitle != null) {
                    Spacer(Modifier.height(2.dp))
                    Text(nowTitle, color = MUTED, fontSize = 12.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                // The next title wins and gets the "Далее: " prefix. With no current title either,
                // the channel's group is shown instead. With a current title but no next one, no
                // second line is shown. For example, now "Утро" and next null gives only "Утро".
                val second = if (nextTitle != null) "Далее: " + nextTitle else if (nowTitle == null) ch.group else null
                // The group can be null too, and then the second line and its spacer are skipped.
                if (second != null) {
                    Spacer(Modifier.height(1.dp))
                    Text(second, color = MUTED.copy(alpha = 0.75f), fontSize = 11.5.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
        // The divider sits outside the Row, so every item ends with one, the last item included.
        HorizontalDivider(thickness = 1.dp, color = Color.White.copy(alpha = 0.05f))
    }
}
