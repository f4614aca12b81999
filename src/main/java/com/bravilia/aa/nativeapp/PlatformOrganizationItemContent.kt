/*
 * Draws one lazy-list row for an index by looking up the organization at that index and passing it
 * to PlatformOrganizationRow with the stored colours and dark flag. Row opens and active-switch
 * changes go to the view model for that organization.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

class PlatformOrganizationItemContent(
    private val items: List<PlatformOrganization>,
    private val surface: Color,
    private val ink: Color,
    private val detail: Color,
    private val dark: Boolean,
    private val updatingId: Long?,
    private val model: SessionViewModel
) : @Composable (LazyItemScope, Int) -> Unit {
    /**
     * The remember keys on model and organization keep both callbacks stable across recompositions
     * until either value changes.
     */
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws, so the list's item count must equal items.size. With
        // updatingId 7, every row is disabled and only the row whose id is 7 shows as updating.
        val organization = items[index]
        // Rows are disabled while any organization is updating
        PlatformOrganizationRow(
            organization = organization,
            surface = surface,
            ink = ink,
            detail = detail,
            dark = dark,
            enabled = updatingId == null,
            updating = updatingId == organization.id,
            open = remember(model, organization) {
                { model.editPlatformOrganization(organization) }
            },
            activeChanged = remember(model, organization) {
                { active: Boolean -> model.setPlatformOrganizationActive(organization, active) }
            }
        )
    }
}
