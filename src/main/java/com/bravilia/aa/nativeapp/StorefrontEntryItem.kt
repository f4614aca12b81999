/*
 * Draws one storefront entry row of a lazy list as a fixed-height card, reading the entry by index
 * from a list fixed at construction. Mode and menu taps write the entry id into the state holders
 * passed in, while history taps open the photo history through the session model.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * lockedBy is looked up by entry id, so an entry with no mapping gets null.
 */
internal class StorefrontEntryItem(
    private val items: List<StorefrontEntry>,
    private val colors: StorefrontColors,
    private val lockedBy: Map<String, String>,
    private val modeEntryId: MutableState<String?>,
    private val menuEntryId: MutableState<String?>,
    private val model: SessionViewModel,
    private val mapNames: State<Map<String, String>>,
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        // Throws if index is outside items, so the list's item count must not exceed this list.
        val entry = items[index]
        // The 8 dp bottom padding sits inside the fixed height, and propagateMinConstraints
        // stretches the card to fill what remains.
        Box(
            modifier = Modifier.height(storefrontRowExtent).padding(bottom = 8.dp),
            propagateMinConstraints = true,
        ) {
            // mapNames is read during composition, so a new value recomposes the card.
            StorefrontEntryCard(
                entry = entry,
                colors = colors,
                storeNames = mapNames.value,
                lockedBy = lockedBy[entry.id],
                onMode = { modeEntryId.value = entry.id },
                onMenu = { menuEntryId.value = entry.id },
                onHistory = {
                    model.openStorefrontHistory(entry.id, StorefrontHistoryKind.Photos)
                },
            )
        }
    }
}
