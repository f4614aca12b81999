/*
 * Builds one Compose row per culinary control point from the administration state and sends every
 * edit to the SessionViewModel. Field values are read from administration.input rather than held
 * locally, and edits go back through changeCulinaryControl or toggleCulinaryStockPoint.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

// Editor for the culinary control points: one row per point, sorted by its time, with
// hour and minute inputs and a stock checkbox.
@Composable
internal fun CulinaryControlPointEditor(
    administration: SessionScreen.CulinaryAdministration,
    editable: Boolean,
    colors: PreorderColors,
    model: SessionViewModel,
) {
    // Without settings nothing is drawn, not even the header text.
    val settings = administration.settings ?: return

    PreorderText(
        stringResource(R.string.culinary_admin_pick_stock),
        colors.secondary,
        14,
        19
    )
    if (!settings.customSchedule) {
        PreorderText(
            stringResource(R.string.culinary_admin_legacy_schedule),
            colors.secondary,
            13,
            18
        )
    }
    // Rows are ordered by each point's time computed from settings.input, so the number in every
    // label (index + 1) follows time order, not enum order.
    CulinaryControlPoint.entries.sortedBy { it.time(settings.input) }.forEachIndexed { index, point ->
        val isStock = administration.stockPoints.contains(point)
        val pointType = stringResource(
            if (isStock) R.string.culinary_admin_stock_point else R.string.culinary_admin_photo_point
        )
        val pointLabel = stringResource(R.string.culinary_admin_point_label, index + 1, pointType)
        // Only custom schedules allow editing the whole point: both fields and the stock checkbox.
        val pointEditable = editable && settings.customSchedule
        // With the legacy schedule, stock points still allow their hour to be edited. For example,
        // when customSchedule is false and editable is true, a stock point gets pointEditable
        // false and hourEditable true, so only its hour input is enabled; a photo point stays
        // fully disabled.
        val hourEditable = !settings.customSchedule && isStock
        val hourLabel = if (hourEditable) stringResource(point.hour.label)
        else stringResource(R.string.culinary_admin_point_hour, index + 1)
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A missing input entry shows as an empty field. Remembering the callback per model
            // and point keeps the same lambda across recompositions.
            CulinaryAdminInput(
                point.hour,
                administration.input[point.hour].orEmpty(),
                pointEditable || (editable && hourEditable),
                colors,
                Modifier.weight(1f),
                false,
                hourLabel,
                remember(model, point) { { value: String -> model.changeCulinaryControl(point.hour, value) } },
            )
            PreorderText(":", colors.title, 20, 24)
            CulinaryAdminInput(
                point.minute,
                administration.input[point.minute].orEmpty(),
                pointEditable,
                colors,
                Modifier.weight(1f),
                false,
                stringResource(R.string.culinary_admin_point_minute, index + 1),
                remember(model, point) { { value: String -> model.changeCulinaryControl(point.minute, value) } },
            )
            // The new checked value is ignored; the model toggles the point, and the box reflects
            // stockPoints on the next state.
            Checkbox(
                checked = isStock,
                onCheckedChange = remember(model, point) { { _: Boolean -> model.toggleCulinaryStockPoint(point) } },
                modifier = Modifier.semantics {
                    // Gives screen readers the numbered point label, since the checkbox has no
                    // visible text of its own.
                    contentDescription = pointLabel
                },
                enabled = pointEditable,
                colors = CheckboxDefaults.colors(
                    checkedColor = colors.action,
                    uncheckedColor = colors.secondary,
                    disabledCheckedColor = colors.accent,
                    disabledUncheckedColor = colors.secondary,
                ),
            )
            // Weight 1.5 makes the type label wider than each time input, which have weight 1.
            PreorderText(
                pointType,
                colors.secondary,
                12,
                16,
                Modifier.weight(1.5f),
            )
        }
    }
}
