/*
 * Builds the Compose UI for culinary administration: one function renders the permission-gated
 * editors, and three LazyItemScope extensions render the reminders, shipment lock and shipment
 * sections as lazy list items. Every CulinaryAdminFields call reads values from
 * administration.input and sends edits to the model's changeCulinaryControl. The editable flag is
 * passed down unchanged to every editor.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

// Composable content of the culinary administration sections:
// capture windows, control points, reminders, shipment lock and shipment.

// Capture windows, control points and calculation pause, each shown only with its edit permission.
@Composable
internal fun culinaryAdminContent(
    administration: SessionScreen.CulinaryAdministration,
    editable: Boolean,
    colors: PreorderColors,
    model: SessionViewModel,
    access: State<CulinaryAccess>
) {
    // Nothing at all is rendered until settings are present, so the permitted editors never show
    // against missing data.
    if (administration.settings == null) return
    // Reading access.value inside the composable makes it recompose when the permissions change,
    // so sections appear or vanish without any other trigger.
    if (access.value.canEdit(RolePermission.canEditCulinaryCaptureWindows)) {
        CulinaryCaptureWindowEditor(administration, editable, colors, model)
    }
    if (access.value.canEdit(RolePermission.canEditCulinaryCheckpointTimes)) {
        CulinaryAdminSection(R.string.culinary_admin_point_editor, '\uf7dc', colors) {
            CulinaryControlPointEditor(administration, editable, colors, model)
        }
    }
    if (access.value.canEdit(RolePermission.canEditCulinaryCalculationPause)) {
        // remember(model) keeps one function reference across recompositions and rebuilds it only
        // when the model instance changes.
        CulinaryAdminFields(
            fields = listOf(CulinaryControlField.CalculationPause),
            values = administration.input,
            editable = editable,
            colors = colors,
            change = remember(model) { model::changeCulinaryControl }
        )
    }
}

/**
 * Must be called within a lazy list item, since it extends LazyItemScope; the three reminder
 * fields share one section and its hint text.
 */
@Composable
internal fun LazyItemScope.culinaryRemindersItem(
    colors: PreorderColors,
    administration: SessionScreen.CulinaryAdministration,
    editable: Boolean,
    model: SessionViewModel
) = CulinaryAdminSection(R.string.culinary_admin_reminders, '\uf3e1', colors, R.string.culinary_admin_reminders_hint) {
    CulinaryAdminFields(
        fields = listOf(CulinaryControlField.ReminderDuration, CulinaryControlField.ReminderInterval, CulinaryControlField.ReminderBefore),
        values = administration.input,
        editable = editable,
        colors = colors,
        change = remember(model) { model::changeCulinaryControl }
    )
}

/**
 * Same pattern as the reminders item, with the single lock field.
 */
@Composable
internal fun LazyItemScope.culinaryShipmentLockItem(
    colors: PreorderColors,
    administration: SessionScreen.CulinaryAdministration,
    editable: Boolean,
    model: SessionViewModel
) = CulinaryAdminSection(R.string.culinary_admin_shipment_lock, '\uf4c8', colors) {
    CulinaryAdminFields(
        fields = listOf(CulinaryControlField.ShipmentLockBefore),
        values = administration.input,
        editable = editable,
        colors = colors,
        change = remember(model) { model::changeCulinaryControl }
    )
}

/**
 * Hands the whole administration and model to CulinaryMeansFields rather than a field list.
 */
@Composable
internal fun LazyItemScope.culinaryShipmentItem(
    colors: PreorderColors,
    administration: SessionScreen.CulinaryAdministration,
    editable: Boolean,
    model: SessionViewModel
) = CulinaryAdminSection(R.string.culinary_admin_shipment, '\uf61b', colors) {
    CulinaryMeansFields(administration, editable, colors, model)
}
