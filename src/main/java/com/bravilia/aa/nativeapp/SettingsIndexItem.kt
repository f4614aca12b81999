/*
 * Draws one row of a lazy settings index, a rounded card in the surface color that links a
 * setting's title under its category's title and reports the category to select when used.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

internal class SettingsIndexItem(
    private val items: List<Pair<MobileSettingsCategory, MobileSetting>>,
    private val colors: SettingsColors,
    private val select: (MobileSettingsCategory) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable override operator fun invoke(scope: LazyItemScope, i: Int) {
        // i must be a valid index into items; an out-of-range index throws.
        val (category, setting) = items[i]
        Box(
            modifier = Modifier.padding(top = 6.dp).clip(RoundedCornerShape(10.dp))
                .background(colors.surface),
            contentAlignment = Alignment.TopStart,
        ) {
            // Keyed on select and category, so the same action object is reused across
            // recompositions until either changes.
            SettingsLink(category, setting.title, category.title, colors,
                remember(select, category) { SettingsIndexAction(select, category) },
            )
        }
    }
}
