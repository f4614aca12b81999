/*
 * Renders one tappable store row in a lazy list: the title, or the code when the title is blank,
 * sits above the code, and a green glyph marks the current store. Tapping the row sends its code
 * to choose.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun LazyItemScope.StorefrontPriceItem(
    index: Int,
    items: List<StoreSnapshot>,
    colors: StorefrontColors,
    choose: (String) -> Unit,
    current: String?,
) {
    // Index must be inside items; the row reads its store by position.
    val store = items[index]
    // Every row except the first gets a divider above it, so no line leads the list.
    if (index > 0) HorizontalDivider(color = colors.search)
    // The click action is remembered per choose and store, so recomposition keeps one action
    // object while neither changes.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = remember(choose, store) { StoreChoiceAction(choose, store) })
            .padding(horizontal = 12.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            val primary = store.title.ifBlank { store.code }
            Text(primary, color = colors.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = storefrontFont, lineHeight = 17.5.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
            // The code line shows only under a real title, so the code never appears twice.
            if (store.title.isNotBlank()) Text(store.code, color = colors.secondary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, fontFamily = storefrontFont, lineHeight = 13.5.sp)
        }
        // Only the row whose code equals current gets the glyph; a null current marks no row.
        if (store.code == current) ReportGlyph(0xf3ff.toChar(), Color(0xFF34C759), 20)
    }
}
