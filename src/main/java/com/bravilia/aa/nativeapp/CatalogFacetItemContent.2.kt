/*
 * Renders one entry of a lazy filters list. It reads the facet at the given index and that facet's
 * selected values from the shared draft filters, then draws a label and a rounded field. Tapping
 * the field stores the facet in the shared choosing state. When a locked subgroup is set and the
 * facet is Subgroup2, the field shows that locked text, swaps its icons and cannot be tapped.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// One facet entry of the filters sheet: a label and a field that opens the facet's chooser.
internal class CatalogFacetItemContent(
    private val items: List<CatalogFacet>,
    private val lockedSubgroup: String?,
    private val draft: MutableState<CatalogFilters>,
    private val colors: CatalogFilterColors,
    private val choosing: MutableState<CatalogFacet?>,
) {
    /**
     * Called once per list item. The index must be within items or the lookup throws.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val facet = items[index]
        // A facet that has no entry in the draft reads as an empty selection, so the placeholder
        // appears.
        val selected = draft.value.facets[facet] ?: emptySet()
        // A locked subgroup is shown read-only in place of the selection.
        val locked = if (lockedSubgroup != null && facet == CatalogFacet.Subgroup2) lockedSubgroup else null
        Column {
            CatalogFilterLabel(
                facet.label,
                if (locked == null) icon(facet) else CatalogFilterIcon('\uf4c9', Color(0xFF8B5CF6)),
                colors,
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(colors.field)
                    .then(
                        if (locked == null) {
                            // remember keyed on facet reuses the same onClick lambda across
                            // recompositions until the facet changes.
                            Modifier.clickable(
                                role = Role.Button,
                                onClick = remember(facet) { { choosing.value = facet } },
                            )
                        } else {
                            // The plain Modifier leaves the locked field without a click handler
                            // or button role.
                            Modifier
                        },
                    )
                    .padding(horizontal = 14.dp, vertical = 13.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val text = if (locked == null) {
                    val joined = selected.joinToString(", ")
                    // For example, the selection {A, B} shows "A, B", while an empty set joins to
                    // "" and falls back to the facet's placeholder string resource.
                    if (joined.isEmpty()) stringResource(facet.placeholder) else joined
                } else {
                    locked
                }
                // weight(1f) gives the text the width left beside the glyph, and text past two
                // lines ends in an ellipsis. The muted color applies only when nothing is selected
                // and no lock applies.
                Text(
                    text,
                    modifier = Modifier.weight(1f),
                    color = if (selected.isEmpty() && locked == null) colors.muted else colors.ink,
                    fontSize = 15.sp,
                    fontFamily = storefrontFont,
                    lineHeight = 18.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
                // The trailing glyph and its size change with the lock state.
                ReportGlyph(
                    if (locked == null) '\uf3d3' else '\uf4c9',
                    colors.muted,
                    if (locked == null) 16 else 14,
                )
            }
            // Adds a 16dp gap before the next entry.
            Spacer(Modifier.height(16.dp))
        }
    }
}
