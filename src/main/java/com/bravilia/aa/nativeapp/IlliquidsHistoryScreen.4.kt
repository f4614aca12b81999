/*
 * Draws a small text-only filter button for the history screen: its label turns green when
 * selected, otherwise uses the palette's ink color, and tapping it calls the given handler.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/**
 * Fixed green for the selected state, so it stays the same whatever palette is passed in.
 */
private val historyGreen = Color(0xFF22C55E)

// ─── History Screen ───────────────────────────────────────────────────────────
@Composable
fun ReportHistoryFilterButton(label: String, selected: Boolean, palette: TaskPalette, click: () -> Unit) {
    TextButton(onClick = click) {
        Text(
            label,
            color = if (selected) historyGreen else palette.ink,
            fontSize = 12.sp,
            fontFamily = storefrontFont,
        )
    }
}
