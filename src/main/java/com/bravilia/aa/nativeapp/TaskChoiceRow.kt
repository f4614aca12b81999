/*
 * Draws one tappable row of a lazy list for the item at index i, showing its title, an optional
 * subtitle and a glyph when that item equals active. Tapping anywhere on the row passes the item
 * to pick. items supplies the row content, while choices only decides whether a divider follows
 * the row, so the two lists are read independently.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.text.isNotBlank

internal class TaskChoiceRow(
    private val items: List<Any>,
    private val active: Any,
    private val pick: (Any) -> Unit,
    private val choices: List<Any>,
    private val palette: TaskPalette,
    private val title: @Composable (Any) -> String,
    private val subtitle: (Any) -> String?,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val choice = items[i]
        // Selection compares with equals, not identity. A value equal to the item still marks the
        // row, and this flag drives both the bold title and the glyph.
        val on = active == choice
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(role = Role.Button) { pick(choice) }
                .padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = title(choice),
                    color = palette.ink,
                    fontSize = 16.sp,
                    fontWeight = if (on) FontWeight.Bold else FontWeight.Medium,
                    letterSpacing = 0.sp,
                )
                // A null or blank subtitle, such as "  ", adds neither the spacer nor the second
                // line, so the row shows the title alone.
                val detail = subtitle(choice)?.takeIf { it.isNotBlank() }
                if (detail != null) {
                    Spacer(Modifier.height(2.dp))
                    Text(
                        text = detail,
                        color = palette.muted,
                        fontSize = 13.sp,
                        letterSpacing = 0.sp,
                    )
                }
            }
            // Because the column before it takes the remaining width through weight(1f), the glyph
            // sits at the row's end edge.
            if (on) ReportGlyph('\uf8c1', taskFormAccent, 22)
        }
        // With three choices, lastIndex is 2. Rows 0 and 1 get a divider and row 2 does not.
        if (i < choices.lastIndex) {
            HorizontalDivider(
                modifier = Modifier.padding(horizontal = 16.dp),
                color = palette.border,
            )
        }
    }
}
