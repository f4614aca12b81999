/*
 * Builds the culinary administration part of a lazy list, adding sections in a fixed order:
 * assortment, a loading spinner, hours, reminders, shipment lock, shipment calculation, display
 * and access management. Each section is gated on its own, mostly by a permission check on the
 * current CulinaryAccess value. The display and access sections are added through LazyListScope
 * extensions rather than a single item call.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Adds one list item per administration section that the current culinary access allows.
internal fun culinaryAdministrationItems(
    administration: SessionScreen.CulinaryAdministration,
    state: State<CulinaryAccess>,
    colors: PreorderColors,
    enabled: Boolean,
    model: SessionViewModel,
    lazyColumn: LazyListScope,
) {
    if (state.value.canEdit(RolePermission.canEditCulinaryAssortment)) {
        // Item keys here must stay unique within the list, since Compose rejects duplicate keys in
        // a lazy list.
        lazyColumn.item(key = "dishes") {
            CulinaryAdminSection(
                title = R.string.culinary_assortment_title,
                icon = '\uf6e8',
                colors = colors,
                subtitle = R.string.culinary_assortment_subtitle,
            ) {
                // The button is disabled when the screen is disabled or the administration error
                // is the access-denied resource. remember(model) keeps the same function reference
                // across recompositions while the model is unchanged.
                CulinaryAdminAction(
                    labelRes = R.string.culinary_admin_open_dishes,
                    color = colors.accent,
                    enabled = enabled && administration.error != R.string.access_denied,
                    modifier = Modifier.fillMaxWidth(),
                    action = remember(model) { model::openCulinaryAssortment },
                )
            }
        }
    }

    // The spinner depends only on the loading flag, not on any permission, so it can appear even
    // when no section is allowed.
    if (administration.loading) {
        lazyColumn.item(key = "loading") {
            Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(Modifier.size(20.dp), color = colors.accent, strokeWidth = 2.dp)
            }
        }
    }

    // Holding any one of the three permissions is enough. For example, a role with only the
    // calculation-pause permission still gets the whole hours section.
    if (state.value.allowedSections.any {
            it in setOf(RolePermission.canEditCulinaryCaptureWindows, RolePermission.canEditCulinaryCheckpointTimes, RolePermission.canEditCulinaryCalculationPause)
        }
    ) {
        lazyColumn.item(key = "hours") {
            CulinaryAdminSection(
                title = R.string.culinary_admin_hours,
                icon = '\uf4be',
                colors = colors,
                hint = R.string.culinary_admin_capture_hint,
                subtitle = R.string.culinary_admin_hours_subtitle,
            ) {
                // The content receives the full access state, not just the matched permission.
                culinaryAdminContent(administration, enabled, colors, model, state)
            }
        }
    }
    if (state.value.canEdit(RolePermission.canEditCulinaryReminders)) {
        lazyColumn.item(key = "reminders") { culinaryRemindersItem(colors, administration, enabled, model) }
    }
    if (state.value.canEdit(RolePermission.canEditCulinaryShipmentLock)) {
        lazyColumn.item(key = "shipment-lock") { culinaryShipmentLockItem(colors, administration, enabled, model) }
    }
    if (state.value.canEdit(RolePermission.canEditCulinaryShipmentCalculation)) {
        lazyColumn.item(key = "shipment") { culinaryShipmentItem(colors, administration, enabled, model) }
    }
    if (state.value.canEdit(RolePermission.canEditCulinaryDisplay)) {
        lazyColumn.CulinaryDisplaySection(colors, administration, enabled, model)
    }
    // Access management is gated by a session flag rather than by the CulinaryAccess permissions.
    if (administration.home.session.canManageCulinaryAccess) {
        lazyColumn.CulinaryAccessSection(colors, administration, model)
    }
}
