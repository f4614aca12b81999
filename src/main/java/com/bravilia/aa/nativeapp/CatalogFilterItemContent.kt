/*
 * Renders one entry of a lazy filter list for each numeric range field: a label, min and max text
 * inputs side by side, and, for the stock field only, a checkbox row. The instance is itself the
 * item composable, so a lazy list can call it with an index into items. Typed bounds go into the
 * shared bounds map, keyed by field. The checkbox writes onlyInStock into the shared draft
 * filters. Both are MutableState, so each write recomposes whatever reads them.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds no state of its own. Both MutableState parameters are owned by the caller and shared with
 * any other code that reads the filter draft.
 */
internal class CatalogFilterItemContent(
    private val items: List<CatalogRangeField>,
    private val bounds: MutableState<Map<CatalogRangeField, CatalogRangeDraft>>,
    private val colors: CatalogFilterColors,
    private val draft: MutableState<CatalogFilters>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie in 0 until items.size, or the list lookup throws.
        val field = items[index]
        // A field with no entry in the map falls back to an empty draft, so its inputs start blank
        // until the first keystroke adds an entry.
        val current = bounds.value[field] ?: CatalogRangeDraft()
        // Stock counts get an integer keyboard, while every other field allows decimals.
        val keyboardType = if (field == CatalogRangeField.Stock) {
            KeyboardType.Number
        } else {
            KeyboardType.Decimal
        }
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            CatalogFilterLabel(field.label, field.icon(), colors)
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each change builds a new map with this field's entry replaced instead of
                // mutating the old one, because only assigning bounds.value notifies Compose. The
                // copy starts from current as read in this composition, so the other bound is
                // carried over.
                CatalogFilterInput(
                    value = current.from,
                    placeholderRes = R.string.catalog_filter_min,
                    colors = colors,
                    modifier = Modifier.weight(1f),
                    keyboardType = keyboardType,
                    onValueChange = { value ->
                        bounds.value = bounds.value + (field to current.copy(from = value))
                    },
                )
                CatalogFilterInput(
                    value = current.to,
                    placeholderRes = R.string.catalog_filter_max,
                    colors = colors,
                    modifier = Modifier.weight(1f),
                    keyboardType = keyboardType,
                    onValueChange = { value ->
                        bounds.value = bounds.value + (field to current.copy(to = value))
                    },
                )
            }
            // Only the stock item adds the checkbox row. Other fields go straight to the trailing
            // spacer.
            if (field == CatalogRangeField.Stock) {
                Spacer(Modifier.height(14.dp))
                // toggleable with Role.Checkbox makes the whole row the click target and exposes
                // its checked state to accessibility services. It flips onlyInStock through copy,
                // so the other filter values stay as they are.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(colors.field)
                        .toggleable(
                            value = draft.value.onlyInStock,
                            role = Role.Checkbox,
                            onValueChange = { value -> draft.value = draft.value.copy(onlyInStock = value) },
                        )
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // When checked, this draws a filled square with a white glyph. When unchecked,
                    // it draws only an outlined square in the muted colour.
                    Box(
                        modifier = Modifier
                            .size(22.dp)
                            .then(
                                if (draft.value.onlyInStock) {
                                    Modifier.background(Color(0xFF22C55E), RoundedCornerShape(6.dp))
                                } else {
                                    Modifier.border(1.5.dp, colors.muted, RoundedCornerShape(6.dp))
                                },
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        if (draft.value.onlyInStock) {
                            ReportGlyph('\uf3fd', Color.White, 14)
                        }
                    }
                    Text(
                        stringResource(R.string.catalog_filter_only_stock),
                        color = colors.ink,
                        fontSize = 15.sp,
                        fontFamily = storefrontFont,
                        lineHeight = 18.sp,
                    )
                }
            }
            // The trailing gap separates this item from the next one in the list.
            Spacer(Modifier.height(22.dp))
        }
    }
}
