/*
 * Picks the page, card, ink, muted, border and search colors from the dark flag.
 */
package com.bravilia.aa.nativeapp

import androidx.compose.ui.graphics.Color

data class TaskPalette(
    val dark: Boolean,
) {
    val page = if (dark) Color.Black else Color(0xfff2f2f7)
    val card = if (dark) Color(0xff1c1c1e) else Color.White
    val ink = if (dark) Color(0xfff2f2f7) else Color.Black
    /**
     * Unlike the others, muted chooses between two raw Longs before wrapping one Color.
     */
    val muted = Color(if (dark) 0xffaeaeb2 else 0x993c3c43)
    val border = if (dark) Color(0xff2c2c2e) else Color(0xffe5e5ea)
    val search = if (dark) Color(0xff2c2c2e) else Color(0xffe4e4e9)
}
