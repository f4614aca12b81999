/*
 * Draws one row of a lazy storefront list, picked by index, as an item card whose action slot
 * holds edit and remove buttons. Edit stores the item's article in the shared editingFaces state,
 * and remove passes that article to the session model. When canEdit is false, both buttons are
 * disabled.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

class EditorItemContent(
    private val items: List<StorefrontItem>,
    private val colors: StorefrontColors,
    private val printPrice: ((StorefrontItem) -> Unit)?,
    private val editingFaces: MutableState<String?>,
    private val canEdit: Boolean,
    private val model: SessionViewModel,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws.
        val item = items[index]
        StorefrontItemCard(
            item = item,
            colors = colors,
            printPrice = printPrice,
            action = {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(onClick = { editingFaces.value = item.article }, enabled = canEdit, content = editLabel)
                    TextButton(onClick = { model.removeStorefrontPosition(item.article) }, enabled = canEdit, content = removeLabel)
                }
            },
        )
    }
}
