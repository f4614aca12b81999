/*
 * Renders the culinary admin form pieces: a square badge with a tinted background around a glyph,
 * and a list of editable control fields. Each field row measures its own width and then places its
 * label block and input either stacked or side by side. Values are looked up by field in the given
 * map. Edits go back through the change callback, tagged with their field, so the caller owns all
 * state.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun CulinaryAdminBadge(icon: Char, accent: Color, size: Int) {
    // The corner radius is 30% of the size and the tint is the accent at 10% alpha; for example,
    // size 40 gives 12 dp corners.
    Box(
        modifier = Modifier
            .size(size.dp)
            .background(accent.copy(alpha = 0.10f), RoundedCornerShape((size * 0.30f).dp)),
        contentAlignment = Alignment.Center,
    ) {
        // The glyph takes 51% of the badge, truncated to an Int; size 40 gives 20.4, so 20.
        ReportGlyph(icon, accent, (size * 0.51f).toInt())
    }
}

@Composable
internal fun CulinaryAdminFields(
    fields: List<CulinaryControlField>,
    values: Map<CulinaryControlField, String>,
    editable: Boolean,
    colors: PreorderColors,
    change: (CulinaryControlField, String) -> Unit,
) {
    fields.forEachIndexed { index, field ->
        if (index > 0) {
            HorizontalDivider(
                modifier = Modifier.padding(vertical = 3.dp),
                thickness = 0.6.dp,
                color = colors.border.copy(alpha = 0.5f),
            )
        }
        // The labels are built as a composable lambda so the same content can be placed in either
        // the Column or the Row below.
        val labels = @Composable {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                PreorderText(stringResource(field.label), colors.title, 17, 21, weight = FontWeight.Medium)
                // Only these three fields carry a hint; every other field shows its label alone.
                val hint = when (field) {
                    CulinaryControlField.CalculationPause -> R.string.culinary_admin_pause_hint
                    CulinaryControlField.ShipmentLockBefore -> R.string.culinary_admin_shipment_lock_hint
                    CulinaryControlField.Threshold -> R.string.culinary_admin_threshold_hint
                    else -> null
                }
                if (hint != null) {
                    PreorderText(stringResource(hint), colors.secondary, 15, 19.5, modifier = Modifier.padding(top = 4.dp))
                }
            }
        }
        BoxWithConstraints(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
            // Narrow widths stack the labels above the input.
            val compact = maxWidth < 390.dp

            // A field missing from the map shows an empty string. In compact mode the input fills
            // the width; otherwise it has a fixed width of 104 dp.
            val input = @Composable {
                CulinaryAdminInput(
                    field = field,
                    value = values[field].orEmpty(),
                    editable = editable,
                    colors = colors,
                    modifier = Modifier.then(if (compact) Modifier.fillMaxWidth() else Modifier.width(104.dp)),
                    onChange = { value -> change(field, value) },
                )
            }

            // The order is always labels first, then input, so the labels sit above the input when
            // stacked and to its left when in a row.
            if (compact) {
                Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
                    labels()
                    input()
                }
            } else {
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    labels()
                    input()
                }
            }
        }
    }
}
