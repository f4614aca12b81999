package com.bravilia.aa.nativeapp

import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Sizes of the bottom navigation bar's items. */
internal object NavigationStyle {
    val IconSize = 24.dp
    val LabelSize = 12.sp
    val LabelLineHeight = 16.sp
}
