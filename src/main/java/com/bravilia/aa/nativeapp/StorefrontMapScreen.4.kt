package com.bravilia.aa.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.collections.eachCount

/**
 * Heat is an independent on/off toggle, separate from the single active filter.
 */
@Composable
private fun MapControls(
    cells: Collection<StorefrontMapCell>,
    heat: Boolean,
    filter: StorefrontMapFilter,
    colors: StorefrontColors,
    toggleHeat: () -> Unit,
    toggleFilter: (StorefrontMapFilter) -> Unit
) {
    // Number of cells per recency bucket, shown in the legend
    val counts = remember(cells) { cells.groupingBy { it.recency }.eachCount() }
    // The row keeps a fixed height and scrolls sideways instead of wrapping when the chips and
    // legend overflow.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(46.dp)
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        MapControl(R.string.storefront_map_heat, heat, colors, onClick = toggleHeat)
        // Only one filter can be selected at once because filter holds a single value. The
        // Attention chip carries the Overdue tint as its dot.
        MapControl(R.string.storefront_map_attention, filter == StorefrontMapFilter.Attention, colors, StorefrontMapRecency.Overdue.tint) { toggleFilter(StorefrontMapFilter.Attention) }
        MapControl(R.string.storefront_map_no_photo, filter == StorefrontMapFilter.NoPhoto, colors) { toggleFilter(StorefrontMapFilter.NoPhoto) }
        MapControl(R.string.storefront_map_locked, filter == StorefrontMapFilter.Locked, colors) { toggleFilter(StorefrontMapFilter.Locked) }
        // The legend follows the enum's declaration order, not the order or presence of cells.
        StorefrontMapRecency.entries.forEach { recency ->
            Row(modifier = Modifier.padding(horizontal = 2.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(9.dp).background(recency.tint, CircleShape))
                // eachCount omits recencies with no cells, so a missing key shows "0" and every
                // bucket still appears in the legend.
                Text(counts[recency]?.toString() ?: "0", color = colors.ink, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

@Composable
private fun MapControl(
    label: Int,
    selected: Boolean,
    colors: StorefrontColors,
    color: Color? = null,
    onClick: () -> Unit
) {
    // The same resolved string serves as the visible label and the accessibility click label.
    val description = stringResource(label)
    Row(
        modifier = Modifier
            .height(32.dp)
            .clip(CircleShape)
            .background(if (selected) colors.accent.copy(alpha = 0.16f) else colors.surface)
            .border(1.dp, if (selected) colors.accent.copy(alpha = 0.45f) else colors.hairline, CircleShape)
            .clickable(role = Role.Button, onClickLabel = description, onClick = onClick)
            .semantics { role = Role.Button; heading() }
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        // The dot is drawn only when a color is passed, so chips without one show text alone.
        if (color != null) Box(Modifier.size(8.dp).background(color, CircleShape))
        Text(description, color = colors.ink, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}
