/*
 * Converts six packed ARGB Long values into Compose colors once, at construction, and exposes each
 * as a property of the same name.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.ui.graphics.Color

internal class DailyReportColors(
    surface: Long,
    card: Long,
    ink: Long,
    detail: Long,
    divider: Long,
    scrolledHeader: Long,
) {
    val surface = Color(surface)
    val card = Color(card)
    val ink = Color(ink)
    val detail = Color(detail)
    val divider = Color(divider)
    val scrolledHeader = Color(scrolledHeader)
}
