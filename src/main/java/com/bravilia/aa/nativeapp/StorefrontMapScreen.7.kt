/*
 * Builds a localized note for a storefront map cell by comparing the element's number and names
 * with its matched storefront's stored name.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

// Note for a map cell whose matched storefront sits under another number or another name; null otherwise.
@Composable
internal fun mapEntryNote(cell: StorefrontMapCell): String? {
    // A cell with no match, or a match with no storefront, gets no note.
    val match = cell.match ?: return null
    val storefront = match.storefront ?: return null
    val element = cell.element
    val label = storefront.name.replace('_', '.')
    val elementStorefront = element.number?.mapNumber()
    val storedStorefront = storefrontNameParts(storefront.name).first?.mapNumber()
    return when {
        // The number check runs first and needs both numbers present, so a differing number wins
        // over a differing name.
        elementStorefront != null &&
            storedStorefront != null &&
            elementStorefront != storedStorefront ->
            stringResource(R.string.storefront_map_shared_entry, elementStorefront, label)
        // The dotted label must differ from both the title and the name.
        label.mapName() != element.title.mapName() && label.mapName() != element.name.mapName() ->
            stringResource(R.string.storefront_map_primary_entry, label)
        else -> null
    }
}
