/*
 * Renders one tappable row of a lazy product list. The owner builds the item over a product list,
 * a palette and a callback, then calls it with an index inside a LazyItemScope. The row shows the
 * product name and a label for its id, and a tap passes that product to the callback.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// One selectable product row of the task creation product picker list.
internal class ProductPickerItem(
    private val items: List<CatalogProduct>,
    private val palette: TaskPalette,
    private val choose: (CatalogProduct) -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke(
        index: Int
    ) {
        // The index must lie within items; an out-of-range index throws instead of drawing an
        // empty row.
        val product = items[index]
        // clip comes before background and clickable, so the fill and the touch ripple both follow
        // the rounded corners; padding comes last, so the padded area stays tappable.
        Column(
            modifier = Modifier.fillMaxWidth().clip(
                RoundedCornerShape(12.dp)
            ).background(palette.card)
                .clickable(role = Role.Button) { choose(product) }
                .padding(12.dp)
        ) {
            Text(
                text = product.name,
                color = palette.ink,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = storefrontFont,
                letterSpacing = 0.sp
            )
            TaskCreationLabel(product.id, palette)
        }
    }
}
