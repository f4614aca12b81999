package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The callback receives the category's id, not the category object.
 */
private fun selectCategory(onSelectCategory: (String) -> Unit, category: MobileSettingsCategory) {
    onSelectCategory(category.id)
}

@Composable
internal fun SettingsLink(
    category: MobileSettingsCategory,
    title: String,
    detail: String?,
    colors: SettingsColors,
    select: () -> Unit,
) {
    // The clickable is applied before the padding, so the padding counts toward the touch area,
    // and Role.Button tells accessibility services the row is a button.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = select)
            .padding(horizontal = 16.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(30.dp)
                .background(
                    brush = Brush.linearGradient(category.colors.map(::Color)),
                    shape = RoundedCornerShape(7.dp),
                ),
            contentAlignment = Alignment.Center,
        ) {
            ReportGlyph(category.icon, Color.White, 17)
        }
        // The weight takes the width left after the tile and trailing glyph, keeping the glyph at
        // the right edge.
        Column(
            Modifier.weight(1f),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
        ) {
            // The title is cut at two lines, but the detail below has no limit.
            Text(title, fontFamily = storefrontFont, fontSize = 16.sp, color = colors.text, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // A null detail leaves the row with only the title.
            if (detail != null) {
                Text(detail, fontFamily = storefrontFont, fontSize = 12.sp, color = colors.muted)
            }
        }
        ReportGlyph('\uf3d3', colors.muted.copy(alpha = 0.5f), 16)
    }
}
