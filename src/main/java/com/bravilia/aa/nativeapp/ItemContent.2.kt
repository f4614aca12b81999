/*
 * Renders one entry of a lazy comparison list as a card, treating the entry's item as a store
 * name. invoke looks that name up in the saved and current store maps, builds compared rows
 * through compareRows and orders them changed-first. It then counts the changes to pick the header
 * tint, glyph colour and badge, and hands the rows to CompareTable.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/** Content of one store entry in the comparison list: a header with a change badge
 *  followed by the table of compared rows. */
class ItemContent(private val items: List<Any?>, private val savedStores: Map<String, JSONObject>, private val currentStores: Map<String, JSONObject>, private val palette: TaskPalette, private val data: NoteProductComparison) :
    @Composable
    LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Each item at an index must be a String store name; any other value makes this cast throw
        // ClassCastException.
        val name = items[index] as String
        // Recomputed when the name, either map instance or the visible fields change. sortedWith is stable, so rows
        // keep compareRows order within the changed and unchanged groups.
        val rows = remember(name, savedStores, currentStores, data.visible) {
            // A lookup gives null when the store is absent from that map, and that null goes
            // straight to compareRows.
            compareRows(storeFields, savedStores[name], currentStores[name], data.visible)
                .sortedWith(ChangedFirstComparator())
        }
        val changed = rows.count { it.changed }
        val removed = !currentStores.containsKey(name)
        // A name in neither map sets both flags; the badge below then shows removed, since that
        // branch is tested first.
        val added = !savedStores.containsKey(name)
        // base only colours the glyph, so it stays changedColor even when the badge reads new or
        // removed.
        val base = when {
            changed > 0 -> changedColor
            else -> palette.muted
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(palette.card),
        ) {
            // The header strip uses changedColor at 10% alpha on dark palettes and 5% on light
            // ones when any row changed, otherwise a faint white or black overlay.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        if (changed > 0) changedColor.copy(
                            alpha = if (palette.dark) 0.10f else 0.05f,
                        )
                        else if (palette.dark) Color.White.copy(alpha = 0.03f) else Color.Black.copy(alpha = 0.02f),
                    )
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ReportGlyph(
                    symbol = 0xf8b5.toChar(), color = base,
                    size = 14,
                )
                Text(
                    name, modifier = Modifier.weight(1f), color = palette.ink,
                    fontSize = 13.sp, fontWeight = FontWeight.Bold,
                )
                // Branch order sets precedence: a store found only in currentStores with 3 changed
                // rows gets the new badge, not a count of 3 changes.
                val (label, col) = when {
                    removed -> stringResource(R.string.notes_compare_store_removed) to Color(
                        0xFFEF4444,
                    )

                    added -> stringResource(R.string.notes_compare_store_new) to Color(
                        0xFF10B981,
                    )

                    changed > 0 -> stringResource(R.string.notes_compare_changes, changed) to changedColor
                    else -> stringResource(R.string.notes_compare_unchanged) to palette.muted
                }
                // The badge background reuses its text colour at 15% alpha on dark palettes and
                // 10% on light ones.
                Text(
                    label,
                    modifier = Modifier
                        .background(
                            col.copy(alpha = if (palette.dark) 0.15f else 0.1f),
                            RoundedCornerShape(5.dp),
                        )
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                    color = col, fontSize = 10.sp, fontWeight = FontWeight.SemiBold,
                )
            }
            CompareTable(rows = rows, palette = palette)
        }
        // The spacer sits outside the clipped card Column, so the 8 dp gap separates consecutive
        // cards.
        Spacer(Modifier.height(8.dp))
    }
}
