package com.bravilia.aa.nativeapp

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** The glyph of the minimised call button that brings the call screen back. */
@Composable
internal fun CompactCallButtonContent() {
    ReportGlyph('\uF4B9', Color.White, 24)
}
