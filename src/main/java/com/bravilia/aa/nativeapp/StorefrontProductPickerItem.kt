/*
 * Draws one row of a lazy product picker for the item at `index`, showing its name and article
 * number. A trailing glyph shows whether the item's article is already in `existing`. The row can
 * be clicked only while the article is absent from `existing`, and a click passes the item to
 * `select`. The caller owns the list, the set of existing articles and all styling, so the row
 * keeps no state of its own.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LazyItemScope.StorefrontProductPickerItem(
    items: List<StorefrontItem>,
    index: Int,
    existing: Set<String>,
    shape: RoundedCornerShape,
    colors: StorefrontColors,
    border: Color,
    select: (StorefrontItem) -> Unit,
) {
    // `index` must be within `items`, or the lookup throws.
    val item = items[index]
    // Items already on the storefront are shown as added and cannot be picked again.
    val inRope = item.article in existing
    // The lambda is keyed on `select` and `item`, so `clickable` gets the same callback on each
    // recomposition until either one changes.
    val onClick = remember(select, item) { { select(item) } }
    // Clipping comes before the background and the click so both follow the rounded shape. Padding
    // comes last, so it sits inside the clickable area.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(colors.listingSurface)
                .border(1.dp, border, shape)
                .clickable(
                    enabled = !inRope,
                    role = Role.Button,
                    onClick = onClick,
                )
                .padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A weight of 1 gives the text column the width the glyph leaves over, and long names end
        // in an ellipsis after two lines.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Text(
                item.name,
                color = colors.ink,
                fontSize = 14.5.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = stringResource(R.string.storefront_short_article, item.article),
                color = colors.secondary,
                fontSize = 12.sp,
            )
        }
        // The glyph and the tint both switch on the same added state as the click guard, so an
        // added row looks different from a pickable one.
        val glyph = if (inRope) '\uf3ff' else '\uf48b'
        val tint = Color(if (inRope) 0xFF22C55E else 0xFF3B82F6)
        ReportGlyph(glyph, tint, 22)
    }
}
